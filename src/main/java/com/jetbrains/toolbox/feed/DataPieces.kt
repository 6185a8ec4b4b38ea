/*
 * Supplies the fallback Release quality and a Dev quality, and routes String properties here
 * through the interning serializer.
 */
@file:UseSerializers(serializerClasses = [FeedInterningStringSerializer::class])

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * A null quality becomes the Release default, whose order is 0.
 */
fun ApplicationQuality?.orDefault(): ApplicationQuality {
  return this ?: DefaultApplicationQuality
}

val DefaultApplicationQuality = ApplicationQuality(name = "", description = "Release", order = 0)

val DevToolboxQuality = ApplicationQuality(description = "Dev", order = Int.MAX_VALUE)
