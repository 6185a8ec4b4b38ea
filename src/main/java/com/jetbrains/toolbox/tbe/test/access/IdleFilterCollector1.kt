/*
 * Forwards only ChannelState.Idle values to the wrapped FlowCollector; every other value is
 * dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

class IdleFilterCollector1<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Null never matches and is dropped.
        when (value) {
            is ChannelState.Idle -> collector.emit(value)
        }
    }
}
