/*
 * Wraps a channel-state map flow so that each collection subscribes to the source and turns every
 * emitted map into a set of channel data through ChannelDataMapCollector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.tools.impl.FrontendToolCleanupViewModelImpl.ChannelData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChannelDataFlow(
    private val source: Flow<Map<ChannelId, ChannelState>>,
) : Flow<Set<ChannelData>> {
    override suspend fun collect(collector: FlowCollector<Set<ChannelData>>) {
        source.collect(ChannelDataMapCollector(collector))
    }
}
