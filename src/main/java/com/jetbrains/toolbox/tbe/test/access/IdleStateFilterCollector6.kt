/*
 * Emits downstream only values that are ChannelState.Idle; null and other states are dropped.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.FlowCollector

class IdleStateFilterCollector6<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast runs before matching, so a non-null non-State value throws ClassCastException.
        when(value as State?) {
            is ChannelState.Idle -> collector.emit(value)
            else -> {}
        }
    }
}
