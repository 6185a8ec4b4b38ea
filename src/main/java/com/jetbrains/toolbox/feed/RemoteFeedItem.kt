@file:UseSerializers(IsoLocalDateTimeSerializer::class, FeedInterningStringSerializer::class)

package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.FeedInterningStringSerializer
import kotlinx.serialization.UseSerializers

/**
 * Ordering key taken from the value that orDefault(quality) returns for this item.
 */
fun RemoteFeedItem.qualityOrder(): Int {
  return orDefault(quality).order
}
