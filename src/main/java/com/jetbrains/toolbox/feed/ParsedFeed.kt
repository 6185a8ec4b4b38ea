/*
 * Parsed feed items together with their source location, cache time and optional ETag.
 */
package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

data class ParsedFeed(
    val originalLocation: FeedLocation,
    val cachedAt: Instant,
    val eTag: String?,
    val items: FeedV1Json,
)
