/*
 * Serializable holder that pairs a list of marketplace plugins with a total count.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import kotlinx.serialization.Serializable

@Serializable
data class MarketplacePluginsWithCountDto(
    val total: Int,
    val plugins: List<MarketplacePluginDto>
)
