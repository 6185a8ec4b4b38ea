package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable

/**
 * If feeds is omitted from input it decodes as null, not as an empty collection.
 */
@Serializable
data class FeedFilterDto(val tools: Collection<AllowedTool>, val feeds: Collection<ExtendedFeedLocation>? = null) {
  @Serializable
  data class AllowedTool(val appType: ApplicationType, val build: BuildNumber)
}
