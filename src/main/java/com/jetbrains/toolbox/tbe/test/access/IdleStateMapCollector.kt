/*
 * Maps every incoming value to a Boolean and emits exactly one downstream per value, true only for
 * ChannelState.Idle.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.flow.FlowCollector

class IdleStateMapCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            when (value as State?) {
                is ChannelState.Idle -> true
                else -> false
            }
        )
    }
}
