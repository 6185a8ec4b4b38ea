/*
 * Forwards only ChannelState.Idle values to the wrapped FlowCollector and drops the rest,
 * including null.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.FlowCollector

class IdleStateFilterCollector3<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-null value that is not a State throws ClassCastException here.
        when(value as State?) {
            is ChannelState.Idle -> collector.emit(value)
            else -> {}
        }
    }
}
