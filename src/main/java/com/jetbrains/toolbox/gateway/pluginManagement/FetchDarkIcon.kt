/*
 * Fetches the plugin's icon in the DARCULA theme by delegating to fetchIcon.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceInstance

internal suspend fun MarketplacePluginFetcher.fetchDarkIcon(
    marketplaceInstance: MarketplaceInstance,
    plugin: MarketplacePluginDto,
) = fetchIcon(marketplaceInstance, plugin, IconTheme.DARCULA)
