package com.jetbrains.toolbox.network

import kotlin.time.Duration
import okio.Path

interface DownloadManager {
    val fileDownloader: FileDownloader

    val downloadDirectory: Path
    suspend fun createSession(): DownloadSession

    suspend fun cleanupDownloadDirectory(isKeepCurrentSession: Boolean)

    /**
     * DEFAULT_DOWNLOAD_TIMEOUT supplies a ten-minute value for this.
     */
    val networkDownloadTimeout: Duration
}
