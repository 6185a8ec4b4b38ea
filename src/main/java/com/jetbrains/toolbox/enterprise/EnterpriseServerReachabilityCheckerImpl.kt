/*
 * Checks reachability by sending a GET to the server's ping path over an HTTP client from a new
 * download-manager session; a successful status means reachable, and any exception means
 * unreachable.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseServerReachabilityCheckerImpl(private val downloadManager: DownloadManager) : EnterpriseServerReachabilityChecker {
    override suspend fun isServerReachable(serverUrl: String): Boolean {
        try {
            // Trailing slashes are trimmed first, so "base/" and "base" both become
            // "base/api/ping".
            val networkRequest = Request.Builder().get()
                .url(serverUrl.trimEnd('/') + "/api/ping")
                .header("User-Agent", Build.userAgent)
                .build()

            val httpClient = downloadManager.createSession().httpClient
            val response = httpClient.newCall(networkRequest).await()
            // The response is closed after its status is read.
            return response.use { it.isSuccessful }
        } catch (e: Exception) {
            // If the coroutine was cancelled, this rethrows instead of logging and returning
            // false.
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to check reachability of $serverUrl")
            return false
        }
    }
}
