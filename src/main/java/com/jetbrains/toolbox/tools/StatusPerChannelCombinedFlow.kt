/*
 * A flow that, on each collection, combines the given process state flows and emits a new
 * channel-to-status map through emitChannelStatuses whenever any of them changes.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll

internal class StatusPerChannelCombinedFlow(
    private val flowArray: Array<out Flow<ToolProcessState>>,
) : Flow<Map<ChannelId, ToolStatus>> {
    override suspend fun collect(collector: FlowCollector<Map<ChannelId, ToolStatus>>) {
        // combineTransform emits nothing until every flow has produced at least one value, and
        // then recomputes from the latest value of each.
        collector.emitAll(combineTransform(*flowArray) { states -> emitChannelStatuses(states) })
    }
}
