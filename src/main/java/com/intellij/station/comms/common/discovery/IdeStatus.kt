package com.intellij.station.comms.common.discovery

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Periodic status of a discovered IDE; the next one is due within [untilNextStatusMS].
 */
@Serializable
@SerialName("ide-status")
data class IdeStatus(
  val untilNextStatusMS: Long,
  val isUiThreadResponsive: Boolean,
) : DiscoveryMessage
