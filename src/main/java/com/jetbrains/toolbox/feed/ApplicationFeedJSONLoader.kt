/*
 * Configures a feed parser with OS filtering, rejection of unknown package types and link
 * rewriting, then wraps it in a decoder that also takes the signature manager. Each parse call
 * runs an input stream through that decoder and logs a summary of the decoded feed.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import org.tinylog.kotlin.Logger

class ApplicationFeedJSONLoader(
  signatures: SignatureManager,
  capabilities: Capabilities,
  linkUpdater: LinkUpdater,
) {

  /** Creates a JSON feed data stream parser. */
  private val feedParser = JsonFeedParser {
    this.capabilities = capabilities
    osFilter = ::acceptOS
    // Feeds whose package type is Unknown are dropped.
    feedFilter = { feed -> feed.`package`.type != ApplicationPackageType.Unknown }
    locationMapper = linkUpdater::updateIfNeeded
    feedMapper = linkUpdater::updateIfNeeded
  }

  private val decoder = RawFeedV1Decoder(
    signatureManager = signatures,
    feedParser = feedParser
  )

  /**
   * urlToLog and eTag are used only in the debug log line.
   */
  fun parse(urlToLog: String, data: InputStream, eTag: String? = null): FeedV1Json {
    val data = decoder.decode(data).result

    Logger.debug(
      "Parsed feed from $urlToLog: " +
        "feed generation time: ${data.feedGenerationTime}, " +
        "eTag: $eTag, " +
        "includes: ${data.includedFeeds.size}, " +
        "items: ${data.feedItems.size}, " +
        "services: ${data.services.size}, " +
        "patches: ${data.patches.size}, " +
        "enterprisePluginHashes for plugins: ${data.enterprisePluginHashes.keys.joinToString()}"
    )

    return data
  }
}
