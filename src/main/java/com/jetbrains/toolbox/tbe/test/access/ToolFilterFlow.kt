/*
 * Filters a flow of channel and tool description lists by collecting it through a
 * ToolFilterCollector. Downstream collectors see only the lists that include the tool named by
 * ideId. Each collect call starts a new collection of the source.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolFilterFlow(
    private val source: Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>>,
    private val ideId: String,
) : kotlinx.coroutines.flow.Flow<List<Pair<RemoteChannelId, ToolDescriptionDto>>> {
    override suspend fun collect(collector: FlowCollector<List<Pair<RemoteChannelId, ToolDescriptionDto>>>) {
        source.collect(ToolFilterCollector(collector, ideId))
    }
}
