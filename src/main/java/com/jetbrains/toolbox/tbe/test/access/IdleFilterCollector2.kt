/*
 * Passes ChannelState.Idle values on to the wrapped FlowCollector and discards all other values.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

class IdleFilterCollector2<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null fails the type check and is discarded.
        when (value) {
            is ChannelState.Idle -> collector.emit(value)
        }
    }
}
