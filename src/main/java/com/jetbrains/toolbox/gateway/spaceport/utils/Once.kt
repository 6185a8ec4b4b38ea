package com.jetbrains.toolbox.gateway.spaceport.utils

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs [block] on the first call only; later and concurrent calls wait for that run and get its result.
 */
class Once<T>(private val block: suspend () -> T) {
    private val lock = Mutex()
    private var result: Result<T>? = null

    suspend operator fun invoke(): T = lock.withLock {
        (result ?: runCatching { block() }.also { if (it.exceptionOrNull() !is CancellationException) result = it }).getOrThrow()
    }
}
