/*
 * Exposes the local tool state manager's ordered tools as state flows in the shapes the aggregator
 * interface expects. The unkeyed variant pairs every channel with the local environment id. The
 * per-environment variant returns plain channel-to-tool maps and accepts only the local id.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.flow.StateFlow

internal class LocalToolStateAggregator(private val localToolStateManager: ToolStateManager) : ToolStateAggregator {
  override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId?>, ToolDescription>> {
    return localToolStateManager.getOrderedTools().mapState { tools ->
      tools.associate<_, Pair<DevEnvironmentId, ChannelId?>, ToolDescription> { (channelId, desc) -> (DevEnvironmentId.local to channelId) to desc }
    }
  }

  override suspend fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId?, ToolDescription>> {
    // Any other id throws IllegalArgumentException before the manager is queried.
    require(environmentId == DevEnvironmentId.local) { "LocalToolStateAggregator supports only local environment" }
    return localToolStateManager.getOrderedTools().mapState { tools -> tools.toMap<ChannelId?, ToolDescription>() }
  }

}
