package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.discovery.IntellijToolInformation

/**
 * Combines the communication address of an IDE in the Station with the services provided by the IDE.
 */
data class IdeConnection(
  val connectionId: String,
  val productCode: String,
  val toolVersion: String,
  val pid: Long,
  val stationCommunicationAddress: String,
  private val knownEndpoints: Set<String>,
  val intelliJToolInformation: IntellijToolInformation?
) {

  /**
   * An endpoint must match one of the known endpoint strings exactly. With an empty set, no
   * service is supported.
   */
  fun supports(service: ServiceMetaInfo<*, *>): Boolean = service.endpoint in knownEndpoints
}
