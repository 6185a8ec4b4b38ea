/*
 * Holds one snapshot of the remote feed: items, patches, services and plugin hashes from the
 * FeedV1 contract, plus poUrls, the feed source and the feed locations used. Other modules cannot
 * call the internal constructor, so empty() is the only public way to create one. Equality and
 * hashing are written by hand over the same seven fields, so two feeds with the same contents
 * compare and hash alike.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.FeedV1
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

class RemoteFeed internal constructor(
    override val feedItems: List<RemoteFeedItem>,
    override val patches: List<RemotePatchItem>,
    override val services: List<Service>,
    val poUrls: Map<String, String>,
    val source: FeedSource,
    override val enterprisePluginHashes: Map<PluginId, List<String>>,
    val usedFeeds: List<FeedLocation>
) : FeedV1 {
    companion object {
        /**
         * Builds a feed with every collection empty and the source labelled "empty".
         */
        fun empty() =
            RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap(), FeedSource("empty"), emptyMap(), emptyList())
    }

    override fun toString(): String {
        return "RemoteFeed(feedItems=$feedItems, patches=$patches, services=$services, poUrls=$poUrls, source=$source, enterprisePluginHashes=$enterprisePluginHashes, usedFeeds=$usedFeeds)"
    }

    /**
     * Folds each field in the order equals checks them, multiplying by 31 before each addition, so
     * equal feeds always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = feedItems.hashCode()
        result = result * 31 + patches.hashCode()
        result = result * 31 + services.hashCode()
        result = result * 31 + poUrls.hashCode()
        result = result * 31 + source.hashCode()
        result = result * 31 + enterprisePluginHashes.hashCode()
        result = result * 31 + usedFeeds.hashCode()
        return result
    }

    /**
     * Includes source and usedFeeds, so identical items from different feeds count as unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteFeed) return false
        if (feedItems != other.feedItems) return false
        if (patches != other.patches) return false
        if (services != other.services) return false
        if (poUrls != other.poUrls) return false
        if (source != other.source) return false
        if (enterprisePluginHashes != other.enterprisePluginHashes) return false
        if (usedFeeds != other.usedFeeds) return false
        return true
    }
}
