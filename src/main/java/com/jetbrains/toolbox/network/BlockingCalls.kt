package com.jetbrains.toolbox.network

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Marks a coroutine context whose HTTP calls run synchronously on the calling thread
 * (`call.execute()` instead of `call.await()`); add it with `withContext(BlockingCalls())`.
 */
class BlockingCalls : AbstractCoroutineContextElement(BlockingCalls) {
    companion object Key : CoroutineContext.Key<BlockingCalls>
}
