/*
 * Contract for narrowing a downloaded feed result with a FeedFilter.
 */
package com.jetbrains.toolbox.feed

interface FeedFilterManager {
    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult, feedFilter: FeedFilter): ApplicationFeedDownloaderResult
}
