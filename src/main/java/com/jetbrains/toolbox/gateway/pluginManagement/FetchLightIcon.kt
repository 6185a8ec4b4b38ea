/*
 * Fetches the plugin's icon in the DEFAULT theme by delegating to fetchIcon, the counterpart of
 * fetchDarkIcon.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceInstance

internal suspend fun MarketplacePluginFetcher.fetchLightIcon(
    marketplaceInstance: MarketplaceInstance,
    plugin: MarketplacePluginDto,
) = fetchIcon(marketplaceInstance, plugin, IconTheme.DEFAULT)
