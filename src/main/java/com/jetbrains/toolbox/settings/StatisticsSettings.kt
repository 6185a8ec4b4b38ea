/*
 * Serializable statistics setting, stored under the key allow and off by default.
 */
package com.jetbrains.toolbox.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSettings(
  @SerialName("allow")
  val enabled: Boolean = false,
)
