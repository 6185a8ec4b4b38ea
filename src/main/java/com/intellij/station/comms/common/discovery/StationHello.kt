package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The Station's answer to an [IdeHello]: its protocol version, build and the endpoints it serves. */
@Serializable
@SerialName("station-hello")
data class StationHello(
  val protocolVersion: String,
  val toolBuild: String,
  val knownEndpoints: List<String>,
) : DiscoveryMessage
