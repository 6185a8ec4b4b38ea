/*
 * Bundles a feed's tools, services and source with enterprise plugin hashes keyed by plugin id.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.feed.Tool

data class FeedV2WithSource(
    val tools: Collection<Tool>,
    private val services: Collection<Service>,
    val source: FeedSource,
    val enterprisePluginHashes: Map<PluginId, Set<String>>
)
