package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSettingsStore

/**
 * This interface is used to provide access to settings for a plugin specified by the [pluginId].
 */
interface PluginsSettingsProvider {
  /**
   * This method provides a [PluginSettingsStore] instance, which can be used to access the settings storage.
   *
   * @param pluginId The id of the plugin.
   * @return The [PluginSettingsStore] instance.
   */
  fun forPlugin(pluginId: PluginId): PluginSettingsStore
}
