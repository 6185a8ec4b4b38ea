package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.FeedV2WithSource
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.annotations.VisibleForTesting

/**
 * Converts [RemoteFeed] into a [FeedV2WithSource].
 * The converted feed
 *  - has only feed items and patches matching the current [RemoteOs]
 *  - has only the latest version of each tool per major version and quality
 *
 */
@VisibleForTesting
class FeedProviderImpl(feedV1: StateFlow<RemoteFeed>, private val currentRemoteOs: RemoteOs) : FeedProvider {

    /**
     * Re-derived on every emission of feedV1, so the OS filtering and per-group pruning below
     * always reflect the latest remote feed.
     */
    override val feed: StateFlow<FeedV2WithSource> = feedV1.mapState { f ->
        val v1WithoutToolboxAndForeignPatches = object : FeedV1 {
            override val feedItems: List<RemoteFeedItem> = f.feedItems.filter { it.`package`.os == currentRemoteOs }
            override val services: List<Service> = f.services
            override val patches: List<RemotePatchItem> = f.patches.filter { it.os == currentRemoteOs }
            override val enterprisePluginHashes: Map<PluginId, List<String>> = f.enterprisePluginHashes
        }

        val v2full = v1WithoutToolboxAndForeignPatches.toV2()
        // Versions are grouped by major version (missing ones fall together under orMax) and
        // quality. Only the version whose highest build number is largest survives each group. For
        // example, builds 231.5 and 231.9 keep the 231.9 version.
        val tools = v2full.tools.map { tool ->
            val lastPatchVersions = tool.toolVersions
                .groupBy { it.majorVersion.orMax() to it.quality.orDefault() }
                .map { (_, versions) ->
                    versions.maxBy { version ->
                        // a version is ranked by the highest build number among its builds
                        version.builds.maxOf { it.number }
                    }
                }
            tool.copy(toolVersions = lastPatchVersions)
        }
        // The source comes from the unfiltered remote feed f.
        FeedV2WithSource(tools, v2full.services, f.source, v2full.enterprisePluginHashes)
    }
}
