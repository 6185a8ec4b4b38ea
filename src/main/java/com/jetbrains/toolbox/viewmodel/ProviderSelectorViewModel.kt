/*
 * Builds the entries for the provider selector by combining five flows: providers, installed
 * plugins, installation progress, available updates and translations. When any of them emits, the
 * whole list is rebuilt. The fixed local entry always comes first, followed by one entry per
 * provider in the order the provider flow gives. stateIn with Lazily starts collecting at the
 * first subscriber and holds an empty list until every source has emitted once.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import com.jetbrains.toolbox.platform.ui.images.image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * ViewModel for the provider selector.
 * Combines available providers with plugin status information.
 */
class ProviderSelectorViewModel(
    devEnvironmentManager: DevEnvironmentManager,
    private val pluginManager: PluginManager,
    i18n: StateFlow<I18n>,
    coroutineScope: CoroutineScope,
) {
    /**
     * Fixed id of the local entry, which is never matched against plugins.
     */
    private val localId = DevEnvironmentProviderId("local")
    /**
     * Read from JVM resources once, when the view model is constructed, and reused on every
     * rebuild.
     */
    private val localIcon: ImageResource = jvmResourceReader().image("images/local-icon.svg")

    val state: StateFlow<List<ProviderSelectorViewState>> = combine(
        devEnvironmentManager.providers,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.installationProgress,
        pluginManager.availablePluginUpdates,
        i18n,
    ) { providers, installedPlugins, progresses, availableUpdates, i18n ->
        buildList {
            // Added first on every rebuild, so each emitted list has at least one entry. Its name
            // is translated again whenever the i18n flow emits.
            add(
                ProviderSelectorViewState(
                    id = localId,
                    name = i18n.tr("Local"),
                    icon = localIcon.image,
                    updateAvailable = false,
                    isBundled = true,
                )
            )

            for (provider in providers) {
                // Providers are matched to plugins by the same string id: provider "x" is looked
                // up as plugin "x".
                val pluginId = PluginId(provider.id.value)
                val installed = installedPlugins[pluginId]
                // This is null when no update is listed for the plugin.
                val update = availableUpdates.find { it.xmlId == pluginId }

                // The icon falls back from the provider's own icon to the installed plugin's icon,
                // and otherwise to null. isBundled is false for a provider with no installed
                // plugin.
                add(
                    ProviderSelectorViewState(
                        id = provider.id,
                        name = provider.name,
                        icon = provider.icon?.image ?: installed?.icon?.getImage(),
                        // an update counts only for an installed plugin that is not being installed right now
                        updateAvailable = installedPlugins.values.any { it.xmlId == pluginId && update != null } &&
                            !progresses.containsKey(pluginId),
                        isBundled = installed?.builtin == true,
                    )
                )
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyList())
}
