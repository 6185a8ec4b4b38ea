/*
 * Shared base for plugin downloaders: it downloads a zipped plugin to a target path through a
 * download manager session and maps the low-level DownloadResult onto a PluginDownloadResult. When
 * the download did not produce a new file, the target path is deleted first on the IO dispatcher.
 * If that deletion fails, an Error is returned instead of the mapped result.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

open class PluginDownloaderCommon(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem
) {

    protected suspend fun downloadZippedPlugin(
        url: HttpUrl,
        pluginId: PluginId,
        eTag: String?,
        to: Path
    ): PluginDownloadResult {
        Logger.debug { "Downloading plugin from $url (plugin ID = $pluginId, ETag = $eTag) into $to" }

        // The one-step progress with an empty label is closed by use after the download, whatever
        // the outcome.
        val result = ActionProgress(1, notr("")).use { progress ->
            downloadManager
                .createSession()
                .run {
                    // Runs getFile in the session's coroutine context, passing the URL, target
                    // path, progress and the caller's ETag.
                    withContext(this) {
                        downloadManager.fileDownloader.getFile(url.toString(), to, -1L, progress, eTag, true)
                    }
                }
        }

        // Remove whatever is left at the target path when nothing new was downloaded
        if (result !is DownloadResult.Downloaded) {
            try {
                deleteFile(to)
            } catch (e: IOException) {
                // A failed deletion takes precedence over the download outcome, so even a
                // NotModified result becomes an Error here.
                return failedToDelete(e, to)
            }
        }
        return when (result) {
            is DownloadResult.Downloaded -> {
                Logger.info("Plugin from $url is downloaded")
                // The returned ETag comes from the download result, not from the one passed in.
                PluginDownloadResult.Success(to, result.eTag)
            }

            DownloadResult.Cancelled -> {
                val message = "Plugin download from $url is cancelled"
                Logger.warn(message)
                PluginDownloadResult.Error(message)
            }

            is DownloadResult.Failed -> {
                val message = "Plugin download from $url is failed: ${result.error}"
                Logger.error(message)
                PluginDownloadResult.Error(message)
            }

            is DownloadResult.NotConnected -> {
                val message = "Plugin download from $url is failed, not connected: ${result.error}"
                Logger.error(message)
                PluginDownloadResult.Error(message)
            }

            DownloadResult.NotModified -> {
                Logger.info("Plugin from $url is not modified")
                PluginDownloadResult.NotModified
            }
        }
    }

    /**
     * Runs the okio delete on the IO dispatcher so that callers on other dispatchers do not block.
     */
    protected suspend fun deleteFile(path: Path) =
        withContext(Dispatchers.IO) {
            fileSystem.delete(path)
        }

    protected fun failedToDelete(e: IOException, path: Path): PluginDownloadResult {
        Logger.error("Failed to delete $path ($e)")
        return PluginDownloadResult.Error("Failed to delete $path ($e)")
    }
}
