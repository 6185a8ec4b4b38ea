/*
 * Builds one UI state out of five plugin manager flows and sends user actions back to the manager.
 * Any new value from any of the flows rebuilds the whole state. stateIn keeps the latest state in
 * the visible UI scope and starts collecting at the first subscriber. Until then it shows an
 * empty, not-loading state. Actions run on the global scope, so they outlive the visible UI scope.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PluginsListViewModel(
    private val pluginManager: PluginManager,
    private val globalScope: CoroutineScope,
    private val visibleUiScope: CoroutineScope
) {

    val state = combine(
        pluginManager.availablePluginsForInstallation,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress,
        pluginManager.availablePluginUpdates,
        pluginManager.isLoading
    ) { availablePlugins, installedPlugins, installationProgresses, updates, isLoading ->
        var updatesReadyToApply = false
        // Kotlin evaluates arguments in the order they are written, so installed is mapped, and
        // the flag set, before updatesReadyToApply is read.
        PluginsListViewState(
            isLoading = isLoading,
            installed = installedPlugins.map {
                // The update is the first entry with the same xmlId, while progress is looked up
                // by the map key.
                InstalledPluginViewState(
                    id = it.key,
                    name = it.value.name,
                    version = it.value.version,
                    icon = getImage(it.value.icon),
                    bundled = it.value.builtin,
                    vendor = it.value.description.organization.name,
                    actionProgress = installationProgresses[it.key],
                    update = updates.firstOrNull{ update -> update.xmlId == it.value.xmlId }
                ).also { viewState ->
                    if (viewState.update != null && viewState.actionProgress == null)
                        // The flag is set only when some plugin has a matching update and no
                        // action in progress. For example, one plugin with an update that is
                        // already installing leaves it false.
                        updatesReadyToApply = true
                }
            }, available = availablePlugins.map {
                AvailablePluginViewState(
                    id = it.xmlId,
                    name = it.name,
                    description = it.description,
                    icon = getImage(it.icon),
                    bundled = it.builtIn,
                    actionProgress = installationProgresses[it.xmlId]
                )
            }, updatesReadyToApply = updatesReadyToApply
        )
    }.stateIn(
        visibleUiScope,
        SharingStarted.Lazily,
        PluginsListViewState(
            isLoading = false,
            installed = listOf(),
            available = listOf(),
            updatesReadyToApply = false
        )
    )

    fun install(id: PluginId) {
        globalScope.launch {
            pluginManager.install(id)
        }
    }

    fun uninstall(id: PluginId) {
        globalScope.launch {
            pluginManager.uninstall(id)
        }
    }

    fun update(id: PluginId) {
        globalScope.launch {
            pluginManager.update(id)
        }
    }

    fun updateAll() {
        globalScope.launch {
            // Reads the current snapshot and calls update for every installed plugin, not only for
            // those listed in availablePluginUpdates.
            pluginManager.alreadyInstalledPlugins.value.forEach {
                pluginManager.update(it.key)

            }
        }
    }
}
