/*
 * Holds one feed's contents; four fields implement FeedV1, while generation time, included feeds,
 * properties and poUrls belong only to this type.
 */
package com.jetbrains.toolbox.feed

/**
 * As a data class, equals and hashCode cover all eight fields, so two feeds match when their lists
 * and maps hold equal entries.
 */
data class FeedV1Json(
  val feedGenerationTime: String,
  val includedFeeds: List<FeedLocation>,
  override val feedItems: List<RemoteFeedItem>,
  override val services: List<Service>,
  override val patches: List<RemotePatchItem>,
  val properties: FeedProperties,
  val poUrls: Map<String, String>,
  override val enterprisePluginHashes: Map<PluginId, List<String>>
) : FeedV1
