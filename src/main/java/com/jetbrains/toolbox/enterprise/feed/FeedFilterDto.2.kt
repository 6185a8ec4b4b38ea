package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter

fun FeedFilterDto.toFeedFilter() = FeedFilter(
    allowedReleases = tools.nullIfEmpty?.groupBy { it.appType }?.mapValues { toolEntry ->
        BuildFilter(toolEntry.value.map { buildDto -> buildDto.build }.toSet())
    }?.let { localToolsMap ->
        ToolFilter(localToolsMap)
    },
    allowedPreviewReleases = ToolFilter(emptyMap()),
    customFeeds = feeds?.map { FeedLocation(location = it.relativeUrl ?: it.url) },
    includePlugins = true,
    allowedPlugins = null
)
