/*
 * Serializable record pairing an application type with an optional message, decoded through the
 * interning string serializer.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class SupersededApplication(
  val id: ApplicationType,
  @Serializable(with = FeedInterningStringSerializer::class)
  val message: String = ""
)
