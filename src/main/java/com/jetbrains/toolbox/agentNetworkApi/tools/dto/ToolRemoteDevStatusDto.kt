/*
 * Models a tool's remote-development status as a sealed, serializable hierarchy whose subtypes are
 * encoded polymorphically.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface ToolRemoteDevStatusDto {

  @Serializable
  @SerialName("ij")
  data class IntelliJRemoteDevStatusDto(
    val pid: Long,
    val joinLink: String,
    val isControllerConnected: Boolean,
    val secondsSinceLastControllerActivity: Long,
    val backgroundTasksRunning: Boolean,
    val applicationType: String,
    val buildNumber: String,
  ) :
    ToolRemoteDevStatusDto


}
