/*
 * Turns the manager's live list of dev environment providers into a list of view states, one per
 * provider and in the same order. Each state gets an icon and, for single-environment providers,
 * that environment's id.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.image.ImageManager
import kotlinx.coroutines.flow.StateFlow

class ProvidersListViewModel(devEnvironmentManager: DevEnvironmentManager, private val pluginManager: PluginManager, private val imageManager: ImageManager) {
    /**
     * The lambda maps each emitted providers list in full, building a fresh view state for every
     * provider.
     */
    val state: StateFlow<List<ProvidersListViewState>> = devEnvironmentManager.providers.mapState { providers -> providers.map { it.createViewState() } }

    private fun DevEnvironmentProvider.createViewState(): ProvidersListViewState {
        val singleEnvironmentId = if (isSingleEnvironment) {
            // A single-environment provider whose environment list is null or empty is treated as
            // an error here, not mapped to a null id.
            environments.value?.firstOrNull()?.id ?: throw IllegalStateException("There's no single environment in provider: $id")
        } else {
            null
        }

        var icon: Image? = this.icon?.let { getImage(it) }

        // Fall back to the icon of the plugin that contributes this provider
        if (icon == null) {
            // The provider id's string value is reused as the plugin id. An unknown plugin, or one
            // without an icon, leaves icon null.
            val plugin = pluginManager.get(PluginId(this.id.value))
            icon = plugin?.icon?.let { getImage(it) }
        }

        return ProvidersListViewState(id, name, icon, singleEnvironmentId)
    }
}
