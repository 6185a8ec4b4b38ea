/*
 * Serializable feed record pairing a link's type and name with the link itself.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails unless all three are present.
 */
@Serializable
data class ProductOverviewAdditionalLink(
  @Serializable(with = FeedInterningStringSerializer::class) val type: String,
  @Serializable(with = FeedInterningStringSerializer::class) val name: String,
  @Serializable(with = FeedInterningStringSerializer::class) val link: String,
)
