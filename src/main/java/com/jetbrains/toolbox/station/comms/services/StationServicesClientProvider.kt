package com.jetbrains.toolbox.station.comms.services

/**
 * Creates a [StationServicesClientToIde] for the provided [IdeConnection].
 */
fun interface StationServicesClientProvider {
  /**
   * The returned client talks to the IDE at this connection's address.
   */
  fun clientFor(connection: IdeConnection): StationServicesClientToIde
}
