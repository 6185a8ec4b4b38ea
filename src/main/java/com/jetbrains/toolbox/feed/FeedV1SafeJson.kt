/*
 * Models the v1 feed JSON document as a kotlinx.serialization data class, and the file-level
 * annotation makes each FeedLocation, RemoteFeedItem, Service and RemotePatchItem in it decode
 * through the four listed serializers.
 */
@file:UseSerializers(SafeFeedLocationSerializer::class, SafeRemoteFeedItemSerializer::class,
    SafeServiceSerializer::class, SafeRemotePatchItemSerializer::class)

package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("FeedV1SafeJsonKt")

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string, list or
 * map, or to null, instead of failing; the four lists also accept null elements.
 */
@Serializable
data class FeedV1SafeJson(
  @SerialName("feed_generation_time")
  val feedGenerationTime: String = "",
  @SerialName("feeds")
  val includedFeeds: List<FeedLocation?> = emptyList(),
  @SerialName("entries")
  val feedItems: List<RemoteFeedItem?> = emptyList(),
  val services: List<Service?> = emptyList(),
  val patches: List<RemotePatchItem?> = emptyList(),

  val properties: List<FeedV1SafeProperty>? = null,
  val i18n: FeedV1I18n? = null,

  @SerialName("plugin_hashes_sha512")
  val enterprisePluginHashes: Map<String, List<String>> = emptyMap()
)
