package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationServicesClient

/**
 * A configured client so it is easy to communicate with a given IDE in the Station.
 */
interface StationServicesClientToIde : StationServicesClient {
  val ideConnection: IdeConnection

  /**
   * This only reports endpoints the IDE announced when it connected. It sends no request to the
   * IDE.
   */
  fun supports(metaInfo: ServiceMetaInfo<*, *>): Boolean {
    return ideConnection.supports(metaInfo)
  }
}
