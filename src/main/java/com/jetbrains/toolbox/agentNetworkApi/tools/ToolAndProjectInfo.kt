/*
 * Carries a remote channel id with an optional project path and optional argument list.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.serialization.Serializable

/**
 * Only arguments defaults to null, so callers may omit it.
 */
@Serializable
data class ToolAndProjectInfo(
  val channelId: RemoteChannelId,
  val projectPath: String?,
  val arguments: List<String>? = null,
)
