/*
 * Models each tool process state as a serializable sealed hierarchy: running states carry a pid
 * and a nullable remote channel, active and error states add project names, and the exiting state
 * records a forced flag.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools.dto

import com.jetbrains.toolbox.interop.Pid
import kotlinx.serialization.Serializable

/**
 * Serializable state of a tool process.
 */
@Serializable
sealed interface ToolProcessStateDto {
  @Serializable
  data object NoProcessDto : ToolProcessStateDto

  /**
   * A process exists here but lists no projects, unlike the active and error states.
   */
  @Serializable
  data class ProcExistsDto(
    val pid: Pid,
    val channelId: RemoteChannelId?,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null,
  ) : ToolProcessStateDto

  @Serializable
  data class ToolActiveDto(
    val pid: Pid,
    val channelId: RemoteChannelId?,
    val projects: Set<String>,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null,
  ) : ToolProcessStateDto

  @Serializable
  data class ToolErrorDto(
    val pid: Pid,
    val channelId: RemoteChannelId?,
    val projects: Set<String>,
    val remoteDevStatus: ToolRemoteDevStatusDto? = null,
  ) : ToolProcessStateDto

  /**
   * Carries no remote-dev status, unlike the three states above it.
   */
  @Serializable
  data class ExitingDto(
    val pid: Pid,
    val forced: Boolean,
    val channelId: RemoteChannelId?,
  ) : ToolProcessStateDto

  @Serializable
  data object TerminatedDto : ToolProcessStateDto
}
