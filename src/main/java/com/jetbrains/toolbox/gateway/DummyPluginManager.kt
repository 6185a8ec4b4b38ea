/*
 * Implements PluginManager with no plugins. Each flow holds an empty map or list, loading reports
 * false, lookups return null or an empty list, and every install, update and uninstall call
 * returns without doing anything.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okio.Path

internal class DummyPluginManager: PluginManager {
  override val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>> = MutableStateFlow(mapOf<PluginId, InstalledPlugin>())

  override val availablePluginsForInstallation: StateFlow<List<AvailablePlugin>> = MutableStateFlow(listOf<AvailablePlugin>())
  /**
   * Declared only as Flow, but a MutableStateFlow still satisfies it and replays its empty list to
   * each new collector.
   */
  override val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>> = MutableStateFlow(listOf<MarketplacePluginUpdate>())
  override val isLoading: StateFlow<Boolean> = MutableStateFlow(false)
  override val installationProgress: StateFlow<Map<PluginId, ActionProgress>> = MutableStateFlow(mapOf())
  override fun currentAvailablePluginsForInstallation(): List<AvailablePlugin> = emptyList()
  /**
   * Returns at once, so callers waiting for the initial load do not suspend here.
   */
  override suspend fun awaitInitialLoading() {
    // Nothing here
  }

  override fun get(id: PluginId): InstalledPlugin? {
    return null
  }

  /**
   * Installing from a plugin id or from a directory path both finish with no change, as do update
   * and uninstall below.
   */
  override suspend fun install(pluginXmlId: PluginId) = Unit
  override suspend fun install(directory: Path) = Unit
  override suspend fun update(pluginXmlId: PluginId) = Unit
  override suspend fun uninstall(id: PluginId) = Unit
}
