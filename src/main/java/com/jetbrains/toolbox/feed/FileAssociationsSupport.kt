package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

/**
 * extensionsWithoutDot has no default, so decoding fails without it; duplicates collapse because
 * it is a Set.
 */
@Serializable
data class FileAssociationsSupport(
  val extensionsWithoutDot: Set<@Serializable(with = FeedInterningStringSerializer::class) String>,

  /** If unset during deserialization, it'll be decoded as `null`.
   *  A `null` value is left out during serialization unless defaults are encoded.
   *  */
  val nonStandardArgsForFileOpening: List<@Serializable(with = FeedInterningStringSerializer::class) String>? = null
)
