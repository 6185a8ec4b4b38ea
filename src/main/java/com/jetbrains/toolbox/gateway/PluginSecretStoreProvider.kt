package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.PluginSecretStore
import com.jetbrains.toolbox.api.core.PluginSecretStoreSuspending

/**
 * This interface is used to provide access to secret storage for plugins. The secret store it returns can be used
 * to get, set and clear secrets of the given plugin.
 */
interface PluginSecretStoreProvider {
  /**
   * This method is deprecated. Use [forPluginSuspending] instead.
   *
   * This method provides a [PluginSecretStore] instance, which can be used to access the secret storage.
   *
   * @param pluginId The id of the plugin.
   * @return The [PluginSecretStore] instance.
   */
  @Deprecated("Provides old implementation of secret store. Use forPluginSuspending instead.")
  fun forPlugin(pluginId: PluginId): PluginSecretStore

  /**
   * This method provides a [PluginSecretStoreSuspending] instance, which can be used to access the secret storage.
   *
   * @param pluginId The id of the plugin.
   * @return The [PluginSecretStoreSuspending] instance.
   */
  fun forPluginSuspending(pluginId: PluginId): PluginSecretStoreSuspending
}
