/*
 * Passes only ChannelState.Idle or ChannelState.Terminal values on to the wrapped FlowCollector,
 * dropping the rest.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.FlowCollector

class IdleOrTerminalStateFilterCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-null value that is not a State throws ClassCastException; null survives the cast
        // and falls to else.
        when (value as State?) {
            is ChannelState.Idle, is ChannelState.Terminal -> collector.emit(value)
            else -> {}
        }
    }
}
