package com.jetbrains.toolbox.gateway.spaceport.utils

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A state whose server-side updates run one at a time: [withLock] runs its block with the current
 * value under a lock, and a non-null result becomes the new value. [update] sets a value at once
 * (optimistic updates), without waiting for the lock.
 */
class LockableState<T>(initial: T) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow(initial)
    val state: StateFlow<T> = _state.asStateFlow()

    fun update(value: T) {
        _state.value = value
    }

    suspend fun withLock(block: suspend (T) -> T?) {
        mutex.withLock { block(_state.value)?.let { _state.value = it } }
    }
}
