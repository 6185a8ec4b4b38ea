package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/**
 * Returns the first non-null item in the [StateFlow].
 */
suspend fun <T> StateFlow<T?>.firstNotNull(): T {
    // Captures the first non-null value from the collector; stays null only if collection ends
    // early.
    var result: T? = null
    // take(1) ends collection after the first non-null item, so collect returns instead of
    // suspending forever on a StateFlow that never completes.
    dropWhile { it == null }.take(1).collect { result = it }
    // Collect can only return after take(1) received a non-null item, so the assertion holds.
    return result!!
}

/**
 * Returns a state flow that apply [transform] on the original [StateFlow].
 *
 * Retains state flow semantics, which means conflating emission and distinct equality checks.
 */
@Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T1, R> StateFlow<T1>.mapState(transform: (T1) -> R): StateFlow<R> = DerivedStateFlow(
    { transform(value) },
    map { transform(it) },
)

/**
 * Returns a state flow that flat map [transform] on the original [StateFlow].
 *
 * Retains state flow semantics, which means conflating emission and distinct equality checks.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@Deprecated(message = "Use map{}.stateIn(scope). For reasoning see javadoc of [DerivedStateFlow]")
fun <T1, R> StateFlow<T1>.flatMapState(transform: (T1) -> StateFlow<R>): StateFlow<R> = DerivedStateFlow(
    { transform(value).value },
    flatMapLatest { transform(it) },
)


/**
 * Notifies [operation] on changes in [this]
 *
 * ```
 * flow.onChange {old, new -> } // but old is not initial value
 * ```
 */
suspend fun <T> StateFlow<T>.onChange(operation: suspend (old: T, new: T) -> Unit) {
    // The value at call time becomes the first 'old' value.
    onChange(value) { old, new -> if (old != new) operation(old, new) }
}
