/*
 * Defines the contract for installing, updating and uninstalling plugins, either by PluginId or
 * from a disk path. Installed plugins and per-plugin action progress are exposed as StateFlow maps
 * keyed by PluginId, and installable plugins and updates as flows.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.ActionProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import okio.Path

/**
 * Manages installation, update and removal of plugins.
 */
interface PluginManager {
    val alreadyInstalledPlugins: StateFlow<Map<PluginId, InstalledPlugin>>
    val installationProgress: StateFlow<Map<PluginId, ActionProgress>>
    fun get(id: PluginId): InstalledPlugin?
    fun currentAvailablePluginsForInstallation(): List<AvailablePlugin>
    val availablePluginsForInstallation: Flow<List<AvailablePlugin>>
    val availablePluginUpdates: Flow<List<MarketplacePluginUpdate>>

    val isLoading: StateFlow<Boolean>
    suspend fun awaitInitialLoading()

    suspend fun install(id: PluginId)

    /**
     * Install from disk
     */
    suspend fun install(path: Path)

    suspend fun update(id: PluginId)
    suspend fun uninstall(id: PluginId)
}
