package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedSource

/**
 * Denotes [FeedV2] that does *not* originate from TBE.
 * This value is serialized into [FeedV2]'s source value.
 */
val FEED_NOT_FROM_TBE = FeedSource("feed-not-from-tbe")
/**
 * True only for FEED_FROM_TBE. Any other source, including FEED_NOT_FROM_TBE, yields false.
 */
fun FeedSource.isFromTbe(): Boolean = this == FEED_FROM_TBE

/**
 * Denotes [FeedV2] that *does* originate from TBE.
 * This value is serialized into [FeedV2]'s source value.
 */
val FEED_FROM_TBE = FeedSource("feed-from-tbe")
