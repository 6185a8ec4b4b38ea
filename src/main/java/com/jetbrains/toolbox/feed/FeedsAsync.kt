package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.common.extensions.nullIfEmpty

internal class FeedsAsync(private val remoteApplications: RemoteApplications,
                         private val reason: ModelUpdateReason) {

  /**
   * Only null feeds are skipped: a filter with an empty feeds list still blocks the fallback and
   * yields no locations.
   */
  suspend fun load(): Pair<List<FeedFilter>, List<FeedLocation>> {
    val feedFilters = remoteApplications.feedFilterProviders.mapNotNull { it.getFeedFilter() }

    // Feeds from the filters win; without any, fall back to the location provider
    return feedFilters to (feedFilters.mapNotNull { it.feeds }.nullIfEmpty?.flatten()
                           ?: remoteApplications.feedLocationProvider.feeds(reason))

  }
}
