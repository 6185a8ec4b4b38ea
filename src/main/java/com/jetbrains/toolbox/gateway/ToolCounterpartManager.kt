/*
 * Declares how counterpart tools are installed, cancelled and located, with current channel states
 * exposed as a StateFlow keyed by channel id. The on* callbacks react to a tool build being
 * installed, updated, downgraded or moved to a skipped update.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.flow.StateFlow

interface ToolCounterpartManager {
  val model: StateFlow<Map<ChannelId, ChannelState>>

  suspend fun install(counterpart: ToolCounterpart): Pair<Boolean, ChannelId>?

  suspend fun cancel(counterpart: ToolCounterpart)

  suspend fun onInstall(build: ToolCounterpart.Build)

  suspend fun onUpdate(build: ToolCounterpart.Build)

  suspend fun onUpdateToSkipped(build: ToolCounterpart.Build)
  suspend fun onDowngrade(build: ToolCounterpart.Build)
  suspend fun getToolBuild(counterpart: ToolCounterpart): ToolBuild?

  fun findTool(counterpart: ToolCounterpart): ChannelId?
}
