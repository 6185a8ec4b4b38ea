package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.common.ActionProgress
import okio.Path

/**
 * Contract for downloading a URL into a file while reporting progress.
 */
interface FileDownloader {
  /** Download data from [url] into the file at [path] */
  suspend fun getFile(url: String,
                      path: Path,
                      size: Long,
                      progress: ActionProgress,
                      etag: String? = null,
                      noCache: Boolean = false
  ): DownloadResult
}
