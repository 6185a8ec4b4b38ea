/*
 * Pairs a list of marketplace plugins with a separately stored total count.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

data class MarketplacePluginsWithCount(
    val total: Int,
    val plugins: List<MarketplacePlugin>,
)
