/*
 * Passes on a list of remote channel and tool description pairs only when one of its tool ids
 * equals an ApplicationType built from ideId.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.coroutines.flow.FlowCollector

internal class ToolFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val ideId: String,
) : FlowCollector<T> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) {
        val list = value as List<Pair<RemoteChannelId, ToolDescriptionDto>>
        val toolIds = list.map { it.second.toolId }
        if (toolIds.contains(ApplicationType(ideId))) {
            // The whole list goes on unchanged, pairs for other tools included; the match only
            // decides whether it is emitted.
            collector.emit(value)
        }
    }
}
