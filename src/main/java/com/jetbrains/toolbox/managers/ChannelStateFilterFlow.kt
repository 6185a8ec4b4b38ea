/*
 * Narrows an untyped flow to its ChannelState values, passing each one on in source order and
 * dropping all others without ending collection.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ChannelStateFilterFlow(
    private val source: Flow<Any?>,
) : Flow<ChannelState> {

    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect { value ->
            if (value is ChannelState) {
                collector.emit(value)
            }
        }
    }
}
