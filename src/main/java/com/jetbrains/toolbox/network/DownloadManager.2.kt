package com.jetbrains.toolbox.network

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Don't create a session if there is already an existing one
 */
suspend inline fun <T : Any> DownloadManager.withSession(
    crossinline block: suspend () -> T
): T {
    // coroutineScope exposes the caller's context, so an enclosing session is found through the
    // DownloadSession key.
    val currentSession = coroutineScope { coroutineContext[DownloadSession] }
    if (currentSession != null) {
        return block()
    }
    // The new session is a context element, so nested withSession calls inside block reuse it.
    return withContext(createSession()) {
        block()
    }
}
