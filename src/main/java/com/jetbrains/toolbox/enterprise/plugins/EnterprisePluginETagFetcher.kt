/*
 * Fetches a plugin's current ETag from the server with a HEAD request that carries the application
 * User-Agent. The call goes through a fresh DownloadManager session with awaitWithRetries(3), and
 * the response is closed after its ETag header is read. Failures yield null rather than an
 * exception.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.enterprise.notifications.awaitWithRetries
import com.jetbrains.toolbox.network.DownloadManager
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterprisePluginETagFetcher(private val downloadManager: DownloadManager) {

    suspend fun getEtag(
        url: HttpUrl
    ): String? {
        Logger.debug { "Getting ETag for plugin from $url" }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", Build.userAgent)
            .head()
            .build()

        return try {
            downloadManager.createSession().httpClient.newCall(request).awaitWithRetries(3).use { it.header("ETag") }
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation is not swallowed along with
            // ordinary request errors.
            currentCoroutineContext().ensureActive()
            null
        }
    }
}
