package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.flow.StateFlow

/**
 * The current status of every channel that has a process, read from the processes' states; a
 * channel with several processes gets the status of the last one (as emitChannelStatuses does).
 */
internal class StatusPerChannelCombiner(
    private val flows: List<StateFlow<ToolProcessState>>,
) : () -> Map<ChannelId, ToolStatus> {
    override fun invoke(): Map<ChannelId, ToolStatus> = flows.map { it.value }
        .fold(emptyMap()) { map, state ->
            val channelId = state.channelIdOrNull ?: return@fold map
            map + (channelId to state.toToolStatus())
        }
}
