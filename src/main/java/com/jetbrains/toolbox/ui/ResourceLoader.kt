/*
 * Fetches an external resource's bytes through a new download session on each call. The body is
 * returned only for a downloaded or not-modified result.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.jetbrains.crystal.ExternalResourceLoader

class ResourceLoader(private val downloadManager: DownloadManager) : ExternalResourceLoader {
    override suspend fun load(uri: String): ByteArray {
        val result = with(downloadManager.createSession()) {
            this.getAsync(uri, 5000000L, ActionProgress(0, notr("")))
        }

        when (result.first) {
            is DownloadResult.Downloaded, is DownloadResult.NotModified -> return result.second
            else -> {}
        }

        // Any other result gives an empty array, not an exception, so callers must treat zero
        // bytes as a failed load.
        return "".encodeToByteArray()
    }
}
