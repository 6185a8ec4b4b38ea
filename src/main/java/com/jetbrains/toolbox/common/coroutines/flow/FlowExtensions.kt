package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter

/** Calls [operation] with the previous and the current value for every emitted value, starting from [initial]. */
suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (T, T) -> Unit) {
    var previous = initial
    collect {
        operation(previous, it)
        previous = it
    }
}

/** Keeps the values for which [predicate] accepts the previous and the current value, starting from [initial]. */
suspend fun <T> Flow<T>.filterChanged(initial: T, predicate: suspend (T, T) -> Boolean): Flow<T> {
    var previous = initial
    return filter {
        val result = predicate(previous, it)
        // Advances even for rejected values, so each value is compared with its direct
        // predecessor.
        previous = it
        result
    }
}

/**
 * Atomically replaces the elements matching [predicate] with the non-null result of [update]
 * applied to the first match, and returns that first match.
 */
fun <T : Any> MutableStateFlow<List<T>>.getAndUpdateInPlace(
    update: (T?) -> T?,
    predicate: (T) -> Boolean
): T? {
    var prevValue: T? = null
    while (true) {
        val prevList = value
        prevValue = prevList.firstOrNull { predicate(it) }
        val newValue = update(prevValue)
        // The result is appended at the end, not at the match's position; a null result just
        // removes every match.
        val newList = prevList.filterNot { predicate(it) } + listOfNotNull(newValue)
        // A lost race rereads the list and retries, so update may run more than once.
        if (compareAndSet(prevList, newList)) return prevValue
    }
}
