/*
 * Emits the per-channel statuses of a set of processes. An empty set yields a single empty map.
 * Otherwise the state flows of the processes go to a DerivedStateFlow, together with a
 * StatusPerChannelCombiner and a StatusPerChannelCombinedFlow built over those same flows.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcess
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun FlowCollector<Map<ChannelId, ToolStatus>>.collectStatusPerChannel(processes: Set<ToolProcess>) {
    emitAll(
        if (processes.isEmpty()) {
            SingleStateFlow(emptyMap<ChannelId, ToolStatus>())
        } else {
            val flows = processes.map { it.getState() }
            require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
            DerivedStateFlow(
                StatusPerChannelCombiner(flows),
                StatusPerChannelCombinedFlow(flows.toList().toTypedArray()),
            )
        }
    )
}
