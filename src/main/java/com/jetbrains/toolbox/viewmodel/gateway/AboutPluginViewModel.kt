/*
 * Builds a plugin's about-page state as a StateFlow derived from the plugin manager's installation
 * progress, and starts installation on request. The name, description, icon and built-in flag are
 * fixed at construction, so new emissions come only from changes in this plugin's progress entry.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.PluginDescription
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.getImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AboutPluginViewModel(
    private val id: PluginId,
    private val icon: IconSet,
    private val pluginDescription: PluginDescription,
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
    alreadyInstalled: Boolean,
    builtIn: Boolean
) {
    /**
     * Each progress update rebuilds the view state, taking this plugin's entry by id;
     * alreadyInstalled stays at its constructor value.
     */
    val state: StateFlow<AboutPluginViewState> = pluginManager.installationProgress.mapState {
        val state = AvailablePluginViewState(
            id, pluginDescription.name, pluginDescription, icon.getImage(),
            builtIn, it[id]
        )
        AboutPluginViewState(state, alreadyInstalled)
    }

    fun install() {
        // Runs in the supplied scope, so install() returns at once and results show up only
        // through state.
        coroutineScope.launch {
            pluginManager.install(id)
        }
    }
}
