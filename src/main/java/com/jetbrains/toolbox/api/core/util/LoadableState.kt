package com.jetbrains.toolbox.api.core.util

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map

/** A value that is either still loading or loaded. */
sealed interface LoadableState<out T> {
    data object Loading : LoadableState<Nothing>

    data class Value<out T>(val value: T) : LoadableState<T>

    fun takeIfValue(): Value<T>? = this as? Value<T>

    /** The loaded value transformed; still loading stays loading. */
    fun <R> map(transform: (T) -> R): LoadableState<R> = when (this) {
        is Value -> Value(transform(value))
        Loading -> Loading
    }

    /** The loaded value transformed, or [default] as the value when still loading. */
    fun <R> useValue(default: R, transform: (T) -> R): LoadableState<R> = when (this) {
        is Value -> Value(transform(value))
        Loading -> Value(default)
    }
}

/** The loaded values of a flow, skipping the loading states. */
fun <T> Flow<LoadableState<T>>.filterNotLoading(): Flow<T> =
    filterIsInstance<LoadableState.Value<T>>().map { it.value }
