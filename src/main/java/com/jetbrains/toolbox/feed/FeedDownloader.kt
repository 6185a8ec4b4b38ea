package com.jetbrains.toolbox.feed

interface FeedDownloader {
  /**
   * May return null, unlike updateFeeds, whose error notifications stay on unless suppressed.
   */
  suspend fun downloadFeeds(feedLocations: Iterable<FeedLocation>, isUpdate: Boolean): UpdateFeedResult
  suspend fun updateFeeds(feedLocations: Iterable<FeedLocation>, suppressErrorNotifications: Boolean = false): ApplicationFeedDownloaderResult
}
