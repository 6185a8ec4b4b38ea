/*
 * Records a feed's cache time, its generation time (null if unknown) and its eTag.
 */
package com.jetbrains.toolbox.feed

import kotlinx.datetime.Instant

internal data class FeedDescriptor(
  val cachedAt: Instant,
  val feedGenerationTime: Instant?,
  val eTag: String,
)
