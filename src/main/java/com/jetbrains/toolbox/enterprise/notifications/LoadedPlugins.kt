package com.jetbrains.toolbox.enterprise.notifications

import com.jetbrains.toolbox.enterprise.rest.LoadedPluginInfo
import com.jetbrains.toolbox.feed.PluginId

/**
 * Represents the state of loaded plugins in IntelliJ.
 *
 * This sealed class can either represent a known set of plugins with additional metadata,
 * or an unknown state when no data is available.
 */
sealed class LoadedPlugins {
  /**
   * Represents a known collection of loaded plugins.
   *
   * @property loadedPlugins A map of plugin IDs to their corresponding [LoadedPluginInfo].
   * @property apiVersion The API version.
   */
  data class Known(val loadedPlugins: Map<PluginId, LoadedPluginInfo>, val apiVersion: Long) : LoadedPlugins() {
    /**
     * An empty companion lets other code declare extension functions on Known.
     */
    companion object
  }

  /**
   * Represents an unknown state where no plugin data is available.
   */
  data object Unknown : LoadedPlugins()

  /**
   *  Applies a given operation to the collection of loaded plugins if present;
   *  otherwise, returns a default value.
   *
   * @param T The return type of the operation to apply.
   * @param or The default value to return if plugins are unknown.
   * @param operation A function to apply on the map of loaded plugins.
   * @return The result of the operation or the default value if plugin data is unknown.
   */
  inline fun <T> mapOrDefault(`or`: T, operation: (loadedPlugins: Map<PluginId, LoadedPluginInfo>) -> T) =
    when (this) {
      is Known -> operation(loadedPlugins)
      /**
       * `or` is evaluated before the call even when plugins are Known. No else branch is needed
       * because the class is sealed.
       */
      Unknown -> `or`
    }
}
