/*
 * Satisfies the client provider interface where no IDE connections exist, so any lookup throws
 * immediately.
 */
package com.jetbrains.toolbox.station.comms.services

internal class ClientProviderStub : StationServicesClientProvider {
  override fun clientFor(connection: IdeConnection): StationServicesClientToIde {
    error("There are no IDE connections, and no clients for them in this configuration")
  }
}
