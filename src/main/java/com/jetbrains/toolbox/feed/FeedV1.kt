package com.jetbrains.toolbox.feed

/**
 * An abstraction of v1 feed data, so it can be processed by common [FeedV1] routines.
 *
 * See also [FeedV1.toV2]
 */
interface FeedV1 {
    /**
     * Implementations may hand over pre-filtered lists, as FeedProviderImpl does.
     */
    val feedItems: List<RemoteFeedItem>
    val services: List<Service>
    val patches: List<RemotePatchItem>
    val enterprisePluginHashes: Map<PluginId, List<String>>
}
