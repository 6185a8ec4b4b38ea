package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import kotlinx.coroutines.CoroutineScope

/** Makes the view models of the remote-development plugins screens. */
interface PluginViewManager {
  /** The installed and installable plugins, kept up to date while [visibleUiScope] lives. */
  fun pluginsList(visibleUiScope: CoroutineScope): PluginsListViewModel

  /** The plugin's page, from its installed copy or else its marketplace entry; null for an unknown plugin. */
  fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel?
}

class PluginViewManagerImpl(private val plugins: PluginManager, private val scope: CoroutineScope) : PluginViewManager {
  override fun pluginsList(visibleUiScope: CoroutineScope): PluginsListViewModel = PluginsListViewModel(plugins, scope, visibleUiScope)

  override fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel? {
    plugins.get(pluginId)?.let {
      return AboutPluginViewModel(pluginId, it.icon, it.description, plugins, scope, alreadyInstalled = true, builtIn = it.builtin)
    }
    return plugins.currentAvailablePluginsForInstallation().firstOrNull { it.xmlId == pluginId }?.let {
      AboutPluginViewModel(pluginId, it.icon, it.description, plugins, scope, alreadyInstalled = it.installed, builtIn = it.builtIn)
    }
  }
}
