/*
 * Pairs a parsed feed with a capacity-bounded history of descriptors.
 */
package com.jetbrains.toolbox.feed

import kotlin.collections.ArrayDeque

internal class FeedHolder(feed: ParsedFeedInternal, private val capacity: Int, private val buffer: ArrayDeque<FeedDescriptor> = ArrayDeque(capacity)) {
    var feed: ParsedFeedInternal = feed
        private set
    fun add(element: FeedDescriptor) {
        // When full, the oldest entry is evicted before appending.
        if (buffer.size == capacity) buffer.removeFirst()
        buffer.addLast(element)
    }

    fun toList() : List<FeedDescriptor> {
        return buffer.toList()
    }

    /**
     * Keeps the matching entries and capacity but replaces the feed.
     */
    fun recreate(feed: ParsedFeedInternal, predicate: (FeedDescriptor) -> Boolean): FeedHolder = FeedHolder(feed, capacity, ArrayDeque(buffer.filter(predicate)))
}
