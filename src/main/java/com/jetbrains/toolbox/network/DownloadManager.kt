/*
 * Defines a session-creating download manager and a helper that reuses any session already in the
 * coroutine context.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.time.Duration
import okio.Path

interface DownloadManager {
    val fileDownloader: FileDownloader

    val downloadDirectory: Path
    suspend fun createSession(): DownloadSession

    suspend fun cleanupDownloadDirectory(force: Boolean)

    val networkDownloadTimeout: Duration
}

/**
 * Don't create a session if there is already an existing one
 */
suspend inline fun <T : Any> DownloadManager.withSession(
    crossinline block: suspend () -> T
): T {
    // DownloadSession serves as the context key, and the scope inherits the caller's context.
    val currentSession = coroutineScope { coroutineContext[DownloadSession] }
    if (currentSession != null) {
        return block()
    }
    // The new session becomes a context element, so nested withSession calls reuse it.
    return withContext(createSession()) {
        block()
    }
}
