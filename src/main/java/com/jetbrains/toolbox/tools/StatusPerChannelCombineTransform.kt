/*
 * Folds an array of process states into a channel-to-status map and emits it once; states without
 * a channel are skipped.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.channelIdOrNull
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Map<ChannelId, ToolStatus>>.emitChannelStatuses(states: Array<ToolProcessState>) {
    emit(states.toList().fold(emptyMap()) { map, state ->
        val channelId = state.channelIdOrNull ?: return@fold map
        // A later state with the same channel overwrites the entry from an earlier one.
        map + (channelId to state.toToolStatus())
    })
}
