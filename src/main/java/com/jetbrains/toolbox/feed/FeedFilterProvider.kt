/*
 * Supplies the filter for downloaded feeds; preloaded feeds get no filter unless an implementation
 * overrides the default.
 */
package com.jetbrains.toolbox.feed

interface FeedFilterProvider {
    suspend fun getFeedFilter(): FeedFilter?
    fun getFeedFilterForPreloadedFeed(): FeedFilter? = null
}
