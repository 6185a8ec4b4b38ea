package com.jetbrains.toolbox.feed

interface FeedDownloader {
  /**
   * With speculative, the feeds known from the last download are downloaded again as well.
   */
  suspend fun downloadFeeds(feedLocations: Iterable<FeedLocation>, speculative: Boolean): UpdateFeedResult
  suspend fun updateFeeds(feedLocations: Iterable<FeedLocation>, speculative: Boolean = false): ApplicationFeedDownloaderResult
}
