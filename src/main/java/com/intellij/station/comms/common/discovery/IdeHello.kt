package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Discovery message describing an IDE: its identity, process, Station socket address and
 * the endpoints it exposes.
 */
@Serializable
@SerialName("ide-hello")
data class IdeHello(
  private val helloVersion: String,
  val ideId: String,
  val productCode: String,
  val version: String,
  val pid: Long,
  val stationSocketAddress: String,
  val knownEndpoints: List<String>,
  val intelliJToolInformation: IntellijToolInformation? = null,
) : DiscoveryMessage
