/*
 * Forwards only ChannelState.Idle values to the wrapped FlowCollector and discards the rest.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.FlowCollector

class IdleStateFilterCollector7<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-null non-State value throws ClassCastException here; null is allowed and later
        // dropped.
        val it = value as State?
        when(it) {
            is ChannelState.Idle -> collector.emit(value)
            else -> {}
        }
    }
}
