/*
 * Gives flavor IDs their own type over a plain string, which is serialized through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@JvmInline
@Serializable
value class FlavorId(
  @Serializable(with = FeedInterningStringSerializer::class) val asString: String
)
