/*
 * Feed checksum as an algorithm name plus a value, both strings decoded through the feed's
 * interning string serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class RemoteChecksum(
  @Serializable(with = FeedInterningStringSerializer::class)
  val alg: String,
  @Serializable(with = FeedInterningStringSerializer::class)
  val value: String,
)
