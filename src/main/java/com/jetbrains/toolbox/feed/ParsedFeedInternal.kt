/*
 * Same data as ParsedFeed but without the source location.
 */
package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

data class ParsedFeedInternal(
    val cachedAt: Instant,
    val eTag: String?,
    val items: FeedV1Json,
)
