/*
 * Progress of resolving an IDE tool through the agent: Discovering until a matching installed
 * build is found, then Installed with its channel and description.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto

sealed interface DevcontainerToolInstallationState {
  data object Discovering : DevcontainerToolInstallationState
  data class Installed(val remoteChannelId: RemoteChannelId, val toolDescription: ToolDescriptionDto) : DevcontainerToolInstallationState
}
