/*
 * Downloads a plugin archive through the session found in the coroutine context and returns its
 * bytes. Every result is logged first. Any unsuccessful result is then turned into an exception
 * from MarketplaceExceptionFactory. As a result, failures reach the log before they propagate. The
 * log messages use pluginLogMoniker, and the exception messages use pluginMoniker.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession

import kotlinx.coroutines.CoroutineScope

import org.tinylog.kotlin.Logger

suspend fun CoroutineScope.downloadPluginByteArray(
    downloadUrl: String,
    progressBar: ActionProgress,
    pluginLogMoniker: String,
    pluginMoniker: String,
): ByteArray {
    // The session is looked up from coroutineContext, and progress is reported to progressBar. The
    // -1L, null and false arguments are passed to getAsync unchanged.
    val (result, byteArray) = coroutineContext.getSession().getAsync(downloadUrl, -1L, progressBar, null, false)
    when (result) {
        is DownloadResult.Downloaded -> Logger.info("Toolbox plugin $pluginLogMoniker is downloaded")
        DownloadResult.Cancelled -> Logger.warn("Toolbox plugin $pluginLogMoniker download cancelled")
        is DownloadResult.Failed -> Logger.error("Toolbox plugin $pluginLogMoniker download failed: ${result.error}")
        is DownloadResult.NotConnected -> Logger.error("Toolbox plugin $pluginLogMoniker download failed, not connected: ${result.error}")
        DownloadResult.NotModified -> Logger.info("Toolbox plugin $pluginLogMoniker not modified")
    }
    // A Failed result with code 404 becomes a not-found exception. Any other Failed result reports
    // its code, or "unknown" when the code is null, so 500 gives "Error: Code 500.". Any other
    // unsuccessful result falls through to the generic failure.
    if (!result.isSuccessful) when (result) {
        is DownloadResult.Cancelled -> throw MarketplaceExceptionFactory.createDownloadCancelledException("Plugin download was cancelled: $pluginMoniker")
        is DownloadResult.Failed -> if (result.code == 404) {
            throw MarketplaceExceptionFactory.createPluginNotFoundException("Plugin $pluginMoniker not found")
        } else {
            throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker. Error: ${result.code?.let { "Code $it" } ?: "unknown"}.")
        }
        is DownloadResult.NotConnected -> throw MarketplaceExceptionFactory.createNetworkException("Failed to download plugin $pluginMoniker due to network issues. Error: ${result.error}.")
        else -> throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker")
    }

    return byteArray
}
