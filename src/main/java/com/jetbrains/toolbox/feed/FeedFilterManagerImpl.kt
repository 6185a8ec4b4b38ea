/*
 * Narrows a downloaded feed result in one lazy pass and returns a copy whose item list is the only
 * changed field.
 */
package com.jetbrains.toolbox.feed

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class FeedFilterManagerImpl(): FeedFilterManager {
    override suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult, feedFilter: FeedFilter): ApplicationFeedDownloaderResult {
        var seq = updateFeeds.feedItems.asSequence()

        // A null allow list keeps every item; otherwise only items matching it stay.
        feedFilter.allowedTools?.let { allowedTools -> seq = seq.filter { it.matches(allowedTools) } }
        // An empty deny list is skipped; otherwise matching items are dropped, even ones the allow
        // list kept.
        feedFilter.disallowedTools.takeIf { !it.isEmpty() }?.let { disallowedTools -> seq = seq.filterNot { it.matches(disallowedTools) } }

        return updateFeeds.copy(
            feedItems = seq.toList()
        )
    }

    private fun RemoteFeedItem.matches(toolFilter: ToolFilter) = toolFilter.matches(applicationType, build)
}
