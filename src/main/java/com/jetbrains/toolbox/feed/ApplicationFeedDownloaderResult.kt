/*
 * Merges the results of several parsed feeds into one downloader result, concatenating each item
 * list in input order and combining the per-feed maps.
 */
package com.jetbrains.toolbox.feed

data class ApplicationFeedDownloaderResult(
  val feedItems: List<RemoteFeedItem>,
  val services: List<Service>,
  val patchItems: List<RemotePatchItem>,
  val poUrls: Map<String, String>,
  val success: Boolean,
  val enterprisePluginHashes: Map<PluginId, List<String>>,
) {
  object Factory {

    /**
     * Later feeds override earlier poUrls entries with the same key; hashes for a plugin id found
     * in several feeds are concatenated without deduplication, and an empty list yields empty
     * collections.
     */
    fun create(
      success: Boolean,
      parseResults: List<ParsedFeed>,
    ): ApplicationFeedDownloaderResult = ApplicationFeedDownloaderResult(
      feedItems = parseResults.flatMap { it.items.feedItems },
      services = parseResults.flatMap { it.items.services },
      patchItems = parseResults.flatMap { it.items.patches },
      poUrls = parseResults.fold(emptyMap()) { acc, r -> acc + r.items.poUrls },
      success = success,
      enterprisePluginHashes = parseResults
        .flatMap { it.items.enterprisePluginHashes.entries }
        .groupBy(
          keySelector = { it.key },
          valueTransform = { it.value }
        )
        .mapValues { it.value.flatten() }
    )
  }
}
