/*
 * Downloads a URL into a file with resume and retries, and lets only one caller per URL transfer
 * at a time. getFile registers the caller's progress under the URL in a mutex-guarded map. Later
 * callers for the same URL wait for that progress to finish and then check the file on disk. Each
 * attempt appends to the target file from its current size using a Range header, so a failed
 * attempt resumes where the last one stopped. Failed results are retried with growing delays,
 * while cancellation of the progress, the coroutine or the call ends the transfer.
 */
package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.awaitFinish
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class FileDownloaderImpl(
    private val downloadManager: DownloadManager,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope,
) : FileDownloader {

    private val lock = Mutex()
    /**
     * Maps each URL to the progress of the transfer that owns it; read and written only under
     * lock.
     */
    private val activeDownloads = mutableMapOf<String, ActionProgress>()

    override suspend fun getFile(
        url: String,
        targetFile: Path,
        exactSize: Long,
        progress: ActionProgress,
        eTag: String?,
        noCache: Boolean
    ): DownloadResult {
        // putIfAbsent returns null when this caller now owns the URL, or the owner's progress
        // otherwise; a waiting caller is then never put in the map.
        val otherProgress = lock.withLock { activeDownloads.putIfAbsent(url, progress) }
        if (otherProgress != null) {
            Logger.debug("File $url already exists in download list. Waiting for already started download.")
            otherProgress.awaitFinish()
            // The waiting caller fails if the owner was canceled or, when an exact size is known,
            // if the file on disk has a different size. Otherwise it goes on through the normal
            // path, where a complete file matches the size check below.
            if (otherProgress.state.value.isCanceled || exactSize >= 0 && fileSystem.metadataOrNull(targetFile)?.size != exactSize) {
                return DownloadResult.Failed("Cancelled")
            }
        }

        try {
            // A known exact size skips the HEAD request. A HEAD answer other than Ok makes the
            // cast below null, so the download goes on.
            val headResult = if (exactSize >= 0) HeadResult.Ok(exactSize) else tryHeadRequest(url, eTag)

            if (headResult == HeadResult.NotModified) {
                return DownloadResult.NotModified
            }

            val fileSize = fileSystem.metadataOrNull(targetFile)?.size ?: 0
            // A file already as long as the expected length counts as done, e.g. 5000 bytes on
            // disk and a length of 5000. A HEAD without Content-Length gives -1, which never
            // matches.
            if ((headResult as? HeadResult.Ok)?.contentLength == fileSize) {
                return DownloadResult.Downloaded(downloadedSize = fileSize)
            }

            // Bytes already on disk are counted into the progress, so a resumed transfer reports
            // the right position.
            if (fileSize > progress.currentStep) {
                progress.advance(fileSize - progress.currentStep)
            }
            progress.totalSteps(exactSize)

            val request = coroutineContext.session.createNewRequest(url, eTag = eTag, noCache = noCache).get()

            var downloadAttempt = 1
            val maxAttempts = 20

            while (true) {
                Logger.trace("Download attempt #$downloadAttempt for $url")
                if (progress.state.value.isCanceled) {
                    return DownloadResult.Cancelled
                }

                val result = getFromOffset(
                    request, fileSystem.metadataOrNull(targetFile)?.size ?: 0, targetFile, exactSize, progress
                )
                val codeForLogs = if (result is DownloadResult.Failed) "${result::class.java.name}:${result.code}" else result::class.java.name
                Logger.trace("Download attempt #$downloadAttempt for $url finished with result $codeForLogs")
                when {
                    result is DownloadResult.Failed && result.code == 416 -> {
                        // the requested range starts at the end of the file, so the file on disk is already complete
                        val sizeOnDisk = fileSystem.metadata(targetFile).size
                        return DownloadResult.Downloaded(downloadedSize = sizeOnDisk ?: 0)
                    }

                    // Authorization, forbidden, not found and 451 answers are returned at once
                    // without retrying.
                    result is DownloadResult.Failed && (result.code == HttpURLConnection.HTTP_UNAUTHORIZED || result.code == HttpURLConnection.HTTP_FORBIDDEN || result.code == HttpURLConnection.HTTP_NOT_FOUND || result.code == 451) -> {
                        return result
                    }

                    result is DownloadResult.Failed -> {
                        if (downloadAttempt == maxAttempts) {
                            Logger.info("Download attempt #$downloadAttempt failed: ${result.error}")
                            return DownloadResult.Failed("Failed to download $url in $maxAttempts attempts")
                        } else {
                            Logger.info("Download attempt #$downloadAttempt failed: ${result.error}, retrying...")
                            // Attempt n waits n seconds, so the 19 waits before the 20th and last
                            // attempt add up to 190 seconds.
                            delay(downloadAttempt.toDuration(DurationUnit.SECONDS))
                        }

                        downloadAttempt++
                    }

                    else -> {
                        // Any result other than Failed ends the loop and is returned as is; only
                        // Failed results are retried.
                        return result
                    }
                }
            }
        } catch (e: Exception) {
            Logger.trace(e, "Failed to download $url due to exception")
            Logger.warn("Failed to download $url due to exception: ${e.getCollapsedMessages()}. Enable trace to see more details")
            throw e
        } finally {
            lock.withLock {
                // Only the owner removes the entry. A waiting caller's progress is never in the
                // map, so its finally leaves the owner's entry alone.
                if (activeDownloads[url] == progress) {
                    activeDownloads.remove(url)
                }
            }
        }
    }

    /**
     * Sends a HEAD request built by the session with the eTag and maps the answer: 304 gives
     * NotModified, other error codes and any exception except cancellation give Error, redirects
     * give Redirect, and success gives Ok with Content-Length or -1.
     */
    private suspend fun tryHeadRequest(url: String, eTag: String?): HeadResult {
        val request = coroutineContext.session.createNewRequest(url, eTag = eTag).head().build()
        val call = coroutineContext.httpClient.newCall(request)

        val result = try {
            call.await()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of treating it as a failed
            // HEAD.
            throw e
        } catch (e: Throwable) {
            Logger.trace(e) { "Get #$url failed with unexpected exception. Enable HTTP logs for debugging" }
            return HeadResult.Error
        }
        result.use {
            return when {
                !result.isSuccessful && !result.isRedirect -> {
                    if (result.code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        Logger.trace { "Get #$url finished with response code ${result.code}" }
                        return HeadResult.NotModified
                    } else {
                        Logger.trace { "Get #$url failed with response code ${result.code}. Enable HTTP logs for debugging" }
                        return HeadResult.Error
                    }
                }

                !result.isRedirect -> {
                    Logger.trace { "Get #$url finished with response code ${result.code}" }
                    HeadResult.Ok(result.header("Content-Length")?.toLongOrNull() ?: -1)
                }

                else -> {
                    Logger.trace { "Get #$url finished with response code ${result.code}" }
                    HeadResult.Redirect
                }
            }
        }
    }

    private suspend fun getFromOffset(
        request: Request.Builder, fromByte: Long, targetFile: Path, expectedSize: Long, progress: ActionProgress
    ): DownloadResult {

        // With a known size, a file already longer than that size is an error and one of equal
        // length is done without a request; -1 means the size is unknown.
        if (expectedSize != -1L) {
            if (fromByte > expectedSize) return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
            if (fromByte == expectedSize) return DownloadResult.Downloaded(downloadedSize = expectedSize)
        }

        if (fromByte > 0) {
            // Asks only for the missing tail, e.g. 1000 bytes on disk gives bytes=1000-; the
            // received bytes are appended to the file below.
            request.header("Range", "bytes=$fromByte-")
        }

        // A deadline for the whole attempt, counted from before the call and not an idle timeout;
        // a slow but steady transfer is cut off once it passes.
        val timeout = TimeSource.Monotonic.markNow() + downloadManager.networkDownloadTimeout

        val call = coroutineContext.httpClient.newCall(request.build())
        val result = try {
            call.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Throws if the coroutine itself was cancelled, so cancellation is not reported as an
            // ordinary failure.
            coroutineContext.ensureActive()

            Logger.debug(e, "Unexpected error while reading ${call.request().url}")
            Logger.info("Unexpected error while reading ${call.request().url}. ${e.message} Enable debug for more details")
            return DownloadResult.Failed(e.message ?: "Unknown error", null)
        }

        result.use {
            return try {
                val contentLength = fileSystem.metadataOrNull(targetFile)?.size
                // The status is mapped first. Any result other than Downloaded returns before the
                // body is read, so nothing is written to the file.
                val code = result.toDownloadResult(contentLength)

                if (code !is DownloadResult.Downloaded) return code
                val rangeHeader = result.header("Content-Range")

                Logger.info("Downloading from ${result.request.url} (offset $fromByte, Content-Range: $rangeHeader)")

                // Watcher that cancels the HTTP call once the progress is canceled. It is
                // cancelled in the finally below so it does not outlive the attempt.
                val cancellationJob = coroutineScope.launch {
                    progress.onCanceled {
                        call.cancel()
                    }
                }

                try {
                val body = result.body
                if (body == null) return result.toDownloadResult(0)
                body.use {
                    val source = body.source()
                    source.use {
                        fileSystem.appendingSink(targetFile).buffer().use { sink ->
                            val buffer = sink.buffer
                            try {
                                while (true) {
                                    if (progress.state.value.isCanceled) {
                                        call.cancel()
                                        return DownloadResult.Cancelled
                                    }

                                    if (coroutineContext.job.isCancelled) {
                                        call.cancel()
                                        return DownloadResult.Cancelled
                                    }

                                    if (call.isCanceled()) {
                                        return if (progress.state.value.isCanceled) DownloadResult.Cancelled else DownloadResult.Failed(
                                            "Cancelled", result.code
                                        )
                                    }

                                    // Reads up to 2048 bytes and flushes at once, so the file size
                                    // on disk matches the bytes received and a retry resumes at
                                    // the right offset.
                                    val read = source.read(buffer, 2048)
                                    sink.flush()
                                    if (read < 0) break
                                    progress.advance(read)

                                    if (timeout.hasPassedNow()) {
                                        call.cancel()
                                        return DownloadResult.Failed("Timeout", result.code)
                                    }
                                }
                            } catch (e: InterruptedIOException) {
                                call.cancel()
                                return DownloadResult.Failed("Timeout", result.code)
                            } catch (e: Throwable) {
                                call.cancel()
                                return DownloadResult.Failed(e.message ?: "Unknown error", result.code)
                            }
                            sink.writeAll(source)
                            sink.flush()
                        }
                    }
                }

                // The result is rebuilt with the file's final size, so downloadedSize counts the
                // whole file, not only this attempt's bytes.
                result.toDownloadResult(fileSystem.metadataOrNull(targetFile)?.size)
                } finally {
                    cancellationJob.cancel()
                }
            } catch (e: Throwable) {
                coroutineContext.ensureActive()

                Logger.debug(e, "Unexpected error while reading ${call.request().url}. ${e.message}")
                Logger.info("Unexpected error while reading ${call.request().url}. ${e.message} Enable debug for more details")
                DownloadResult.Failed(e.message ?: "Unknown error", result.code)
            }
        }
    }
}

/**
 * Joins a throwable's message with the messages of its causes, e.g. "read failed, Caused by:
 * reset".
 */
private fun Throwable.getCollapsedMessages(): String {
  return buildString {
    append(message)

    var cause = cause
    while (cause != null) {
      if (isNotEmpty()) append(", Caused by: ")
      append(cause!!.message)
      cause = cause.cause
    }
  }
}
