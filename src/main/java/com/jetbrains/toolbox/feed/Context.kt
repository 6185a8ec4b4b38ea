/*
 * Pairs a download session with its feed download status.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.DownloadSession

internal data class Context(
  val session: DownloadSession,
  val status: FeedDownloadStatus
)
