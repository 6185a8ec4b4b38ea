package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * It is similar to [MutableStateFlow] or [flowOf], but does not hold any preferences on [value] changes.
 * Provides optimization in the following cases:
 *  - No need to use [MutableStateFlow] since changes to [value] are not expected
 *  - When flow is collected a single value is emitted and you don't need all processing steps being applied on [value] change (as for [MutableStateFlow])
 *  - We have composed flow with multiple [MutableStateFlow] and need to provide as the single [StateFlow]
 *
 */
class SingleStateFlow<T>(override val value: T) : StateFlow<T> {
    /**
     * Always exactly one element, matching the fixed value.
     */
    override val replayCache: List<T>
        get() = listOf(value)
    override suspend fun collect(collector: FlowCollector<T>): Nothing {
        // Emitted once per collector; the value never changes, so nothing else is emitted.
        collector.emit(value)
        // a state flow never completes, so suspend until cancelled
        suspendCancellableCoroutine<Nothing> {  }
    }
}
