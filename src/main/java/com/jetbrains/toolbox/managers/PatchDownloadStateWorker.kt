/*
 * Downloads each patch of a channel in the patch-downloading state, one after another, and turns
 * the outcome into a channel event. It first compares free space in the download directory with
 * the summed patch sizes. It then fetches each patch inside a fresh download session and forwards
 * per-file progress into the state's overall progress. Success yields the downloaded paths, and
 * the first failure or cancellation ends the loop.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.StorageUtils
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.filenameFromUrl
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import okio.Path
import org.tinylog.kotlin.Logger

class PatchDownloadStateWorker(
    private val downloadManager: DownloadManager,
    private val storageUtils: StorageUtils,
) : ChannelStateWorker<ChannelState.PatchDownloading> {

    override val state = ChannelState.PatchDownloading::class

    override suspend fun handle(state: ChannelState.PatchDownloading): ChannelEvent {
        val totalDownloadSize = state.patches.patches.sumOf { it.downloadSize }
        val availableSpace = storageUtils.getFreeSpace(downloadManager.downloadDirectory, true)

        // Equal sizes also fail: with 500 bytes required and exactly 500 free, this returns
        // Failed. This return comes before the try, so state.progress is not closed on this path.
        if (availableSpace <= totalDownloadSize) {
            Logger.error("Downloading failed: not enough space, required ${totalDownloadSize}, available $availableSpace")
            return ChannelEvent.Failed(
                trl(
                    "Not enough space for patches download, required {{required}}, available {{available}}",
                    "required" to totalDownloadSize.humanFileSize(2),
                    "available" to availableSpace.humanFileSize(2)
                )
            )
        }
        try {
            // Overall progress counts bytes, so each patch contributes its downloadSize as steps.
            state.progress.totalSteps(state.patches.patches.sumOf { it.downloadSize })
            val downloadedFiles = mutableListOf<Path>()
            var completedSize = 0L
            state.patches.patches.forEach { patch ->
                val downloadedFile =
                    downloadManager.downloadDirectory.resolve(
                        "${
                            patch.checksums.firstOrNull()?.value?.substring(0..8)
                        }-${filenameFromUrl(patch.downloadUrl)}"
                    )
                // The when matches the session's return value. Any result other than Downloaded or
                // Failed ends handling as a cancel request.
                when (val result =
                    withContext(downloadManager.createSession()) {
                        ActionProgress(0, trl("Downloading…"), totalSteps = patch.downloadSize).use { actionProgress ->
                            // Forward the per-file progress to the overall channel progress
                            val progressUpdateJob = launch {
                                actionProgress.value.collectLatest {
                                    // completedSize covers only earlier patches. With 300 bytes
                                    // done and 40 read of this patch, overall progress shows 340.
                                    state.progress.update(completedSize + actionProgress.currentStep)
                                }
                            }
                            try {
                                downloadManager.fileDownloader.getFile(
                                    patch.downloadUrl,
                                    downloadedFile,
                                    patch.downloadSize,
                                    actionProgress
                                )
                            } finally {
                                // This runs even if getFile throws and moves overall progress to
                                // the end of this patch. Cancelling the forwarding job lets
                                // withContext, which waits for its children, return.
                                state.progress.update(completedSize + patch.downloadSize)
                                progressUpdateJob.cancel()
                            }
                        }
                    }) {
                    is DownloadResult.Downloaded -> downloadedFiles.add(downloadedFile)
                    is DownloadResult.Failed -> {
                        Logger.error("Downloading from ${patch.downloadUrl} failed: ${result.error}")
                        return ChannelEvent.Failed(notr(result.error))
                    }
                    else -> return ChannelEvent.Request.Cancel
                }
                // This is reached only after a successful download, so the next patch's offset
                // includes this one.
                completedSize += patch.downloadSize
            }
            return ChannelEvent.Downloaded(downloadedFiles)
        } catch (e: CancellationException) {
            return ChannelEvent.Request.Cancel
        } catch (e: Exception) {
            Logger.warn(e, "Download failed")
            return ChannelEvent.Failed(notr(e.message ?: ""))
        } finally {
            // The progress is closed on every exit from the try, including the early returns
            // inside the loop.
            state.progress.close()
        }
    }
}
