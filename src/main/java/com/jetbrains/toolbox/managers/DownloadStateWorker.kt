/*
 * Handles the Downloading channel state by fetching the build's archive into the download
 * manager's directory and turning the result into a channel event. It checks free disk space
 * first, then runs the file downloader inside a download session, timed as the "tool_download"
 * metric, with progress reported to the state's progress object. A finished download yields the
 * file path, while server errors and other exceptions yield install-failure events. Cancellation
 * yields a cancel request, and the progress object is closed once the attempt ends.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.util.concurrent.CancellationException
import kotlin.reflect.KClass
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

class DownloadStateWorker(
  val downloadManager: DownloadManager,
  private val storageUtils: StorageUtils,
  private val idesMetrics: IDESMetrics
) : ChannelStateWorker<ChannelState.Downloading> {

  override val state: KClass<ChannelState.Downloading> = ChannelState.Downloading::class

  override suspend fun handle(state: ChannelState.Downloading): ChannelEvent {
    val tool = state.build
    val build = tool.build
    val downloadDirectory = downloadManager.downloadDirectory

    // Prefix of the first checksum keeps downloads of different builds apart
    val fileName = build.checksums.firstOrNull()?.value?.substring(0..8)

    // The file name is the checksum prefix, a dash and the URL's file name; if the build has no
    // checksums, fileName is null and Kotlin's string template writes it as "null".
    val downloadedFile = downloadDirectory.resolve("$fileName-${filenameFromUrl(build.downloadUrl)}")
    val freeSpace = storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)
    // Equal sizes also fail, so a 100-byte build with exactly 100 bytes free is rejected before
    // any download starts.
    if (freeSpace <= build.downloadSize) {
      Logger.error("Downloading from ${build.downloadUrl} failed: not enough space, required ${build.downloadSize}, available $freeSpace")
      return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.NotEnoughDiskSpace(build.downloadSize, freeSpace))
    }

    // CancellationException must be caught before Exception, because it is itself an Exception
    // subclass and would otherwise be reported as a generic failure.
    return try {
      withContext(downloadManager.createSession()) {
        idesMetrics.measureDuration("tool_download") {
          downloadManager.fileDownloader.getFile(build.downloadUrl,
                                                 downloadedFile,
                                                 build.downloadSize,
                                                 state.progress)
        }
      }.let {
        when (it) {
          is DownloadResult.Downloaded -> ChannelEvent.Downloaded(downloadedFile)
          is DownloadResult.Failed -> {
            Logger.error("Downloading from ${build.downloadUrl} failed: ${it.error}")
            ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.ServerError(build.downloadUrl, it.error))
          }

          else -> {
            // Any other download result is treated as cancelled rather than failed.
            ChannelEvent.Request.Cancel
          }
        }
      }
    } catch (e: CancellationException) {
      ChannelEvent.Request.Cancel
    } catch (e: Exception) {
      Logger.warn(e, "Download failed")
      ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.Other("${e::class.simpleName}: ${e.message}"))
    } finally {
      state.progress.close()
    }
  }
}
