/*
 * Downloads the given older feed locations through the remote applications' feed downloader and
 * returns its update result.
 */
package com.jetbrains.toolbox.feed

internal class DownloadAsync(private val remoteApplications: RemoteApplications,
                            private val oldFeeds: List<FeedLocation>) {
  suspend fun download(): UpdateFeedResult {
    return remoteApplications.applicationFeedDownloader.downloadFeeds(oldFeeds, true)
  }
}
