/*
 * Supplies the cache whose state flow EnterpriseFeedFilterProvider reads and updates as its stored
 * feed filter.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.manager.CacheManager

internal class EnterpriseFeedFilterProviderCache(cacheManager: CacheManager<FeedFilter?>) :
    EnterpriseCacheManager<FeedFilter?>(cacheManager)
