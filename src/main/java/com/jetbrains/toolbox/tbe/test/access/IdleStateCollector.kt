/*
 * Wraps a flow collector so that only ChannelState.Idle values reach it; every other value is
 * dropped silently.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector

internal class IdleStateCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value is ChannelState.Idle) {
            collector.emit(value)
        }
    }
}
