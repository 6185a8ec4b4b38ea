/*
 * Decodes a whole feed from a stream and drops null entries. It then filters feed items and
 * patches by OS and capability checks, maps what remains, and assembles a FeedV1Json. The JvmName
 * sets the Java class name to JsonFeedParserKt.
 */
@file:JvmName("JsonFeedParserKt")

package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.decodeFromStream
import java.io.InputStream

fun InputStream.parseWholeFeed(
    capabilities: Capabilities?,
    locationMapper: (FeedLocation) -> FeedLocation,
    osFilter: (String) -> Boolean,
    feedFilter: (RemoteFeedItem) -> Boolean,
    feedMapper: (RemoteFeedItem) -> RemoteFeedItem
): FeedV1Json {

    val rawJson = json.decodeFromStream<FeedV1SafeJson>(this)

    val includes = rawJson.includedFeeds.filterNotNull().map(locationMapper)

    // The sequence is lazy, so feedMapper runs only on items that pass every filter, and
    // feedFilter sees the unmapped item.
    val feedItems = rawJson.feedItems.asSequence()
        .filterNotNull()
        .filter { osFilter(it.`package`.os.serialName) }
        .filter(feedFilter)
        .filter { item -> capabilities?.checkCompatibilityIssues(item.`package`.requirements.orEmpty()).isNullOrEmpty() }
        .map(feedMapper)
        .toList()

    val services = rawJson.services.filterNotNull()

    val patches = rawJson.patches.filterNotNull()
        .filter { osFilter(it.os.serialName) }
        .filter { item -> capabilities?.checkCompatibilityIssues(item.requirements.orEmpty()).isNullOrEmpty() }

    val feedGenerationTime = rawJson.feedGenerationTime

    // If a key repeats, associate keeps its last value.
    val properties = FeedProperties(
        rawJson.properties?.associate { it.key to it.value } ?: emptyMap()
    )

    val poUrls = rawJson.i18n?.poUrls ?: emptyMap()

    val enterprisePluginHashes = rawJson.enterprisePluginHashes.mapKeys { (pid, _) -> PluginId(pid) }

    return FeedV1Json(
        feedGenerationTime = feedGenerationTime,
        includedFeeds = includes,
        feedItems = feedItems,
        services = services,
        patches = patches,
        properties = properties,
        poUrls = poUrls,
        enterprisePluginHashes = enterprisePluginHashes
    )
}
