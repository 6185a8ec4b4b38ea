/*
 * Narrows a nullable channel-state flow to ChannelState.Idle values, dropping nulls and every
 * other state, so collectors only ever receive idle states.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes through only idle channel states.
 */
class IdleChannelStateFlow(private val source: Flow<ChannelState?>) : Flow<ChannelState> {
    override suspend fun collect(collector: FlowCollector<ChannelState>) {
        source.collect { value ->
            if (value is ChannelState.Idle) {
                collector.emit(value)
            }
        }
    }
}
