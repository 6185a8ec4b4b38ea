package com.jetbrains.toolbox.feed

// The bundled and custom feed parsers filter and map the feed the same way the remote feed loader does.

/** Keeps the packages for this machine's OS. */
internal fun buildFeedParserOsFilter(os: String): Boolean = acceptOS(os)

/** Included feed locations go through the enterprise server when one is in use. */
internal fun buildFeedParserLocationMapper(linkUpdater: LinkUpdater): (FeedLocation) -> FeedLocation = linkUpdater::updateIfNeeded

/** Package links go through the enterprise server when one is in use. */
internal fun buildFeedParserFeedMapper(linkUpdater: LinkUpdater): (RemoteFeedItem) -> RemoteFeedItem = linkUpdater::updateIfNeeded
