/*
 * Fetches a plugin's light and dark icons concurrently in the given scope. It pairs them, as an
 * IconSet, with the plugin's xmlId.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.project.IconSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun MarketplacePluginFetcher.fetchPluginIcons(
    scope: CoroutineScope,
    plugin: MarketplacePluginDto,
    marketplaceInstance: MarketplaceInstance
): Pair<PluginId, IconSet> {
    // Both fetches are started before either is awaited, so the two requests overlap.
    val lightIconDeffered = scope.async { fetchLightIcon(marketplaceInstance, plugin) }
    val darkIconDeferred = scope.async { fetchDarkIcon(marketplaceInstance, plugin) }
    val lightIcon = lightIconDeffered.await()
    // The dark icon falls back to the light one when missing
    return plugin.xmlId to IconSet(lightIcon, darkIconDeferred.await() ?: lightIcon)
}
