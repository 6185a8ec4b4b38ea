/*
 * Serializable feed of tool and service sets, plus a set of hash strings for each PluginId.
 */
package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

@Serializable
data class FeedV2(
    val tools: Set<Tool>,
    val services: Set<Service>,
    val enterprisePluginHashes: Map<PluginId, Set<String>>,
)
