package com.jetbrains.toolbox.gateway.tool

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

interface ToolStateAggregator {

  /**
   * Keys pair an environment with a channel; the channel may be null.
   */
  suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>>

  /**
   * Same data narrowed to one environment, keyed by channel alone.
   */
  suspend fun getTools(devEnvironmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>>
}
