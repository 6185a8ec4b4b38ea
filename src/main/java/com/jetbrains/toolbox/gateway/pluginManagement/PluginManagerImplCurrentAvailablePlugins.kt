/*
 * Reads the marketplace provider's current list of plugins that can be installed.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

private suspend fun PluginManagerImpl.currentAvailablePluginsForInstallation(): List<MarketplacePlugin> {
  return marketplacePluginsProvider.availablePlugins.currentValue()
}
