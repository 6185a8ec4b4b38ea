/*
 * Turns a serializable list of allowed tool builds and feed locations into a FeedFilter with
 * fromTbe set.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.serialization.Serializable
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter

@Serializable
data class FeedFilterDto(val tools: Collection<AllowedTool>, val feeds: Collection<ExtendedFeedLocation>? = null) {
  @Serializable
  data class AllowedTool(val appType: ApplicationType, val build: BuildNumber)
}

/**
 * Tools are grouped by appType into one build set each, so repeated builds collapse; an empty tool
 * list gives null allowedTools rather than an empty filter. Each feed uses relativeUrl when
 * present, otherwise url.
 */
fun FeedFilterDto.toFeedFilter() = FeedFilter(
    allowedTools = tools.nullIfEmpty?.groupBy { it.appType }?.mapValues { toolEntry ->
        BuildFilter(toolEntry.value.map { buildDto -> buildDto.build }.toSet())
    }?.let { localToolsMap ->
        ToolFilter(localToolsMap)
    },
    disallowedTools = ToolFilter(emptyMap()),
    feeds = feeds?.map { FeedLocation(url = it.relativeUrl ?: it.url) },
    fromTbe = true
)
