/*
 * Serializable holder for an optional command string, null when absent, decoded through
 * FeedInterningStringSerializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class EmbeddedClient(
  @Serializable(FeedInterningStringSerializer::class) val command: String? = null,
)
