package com.jetbrains.toolbox.gateway

import okio.Path

/**
 * Provides directories to store plugin-related data.
 */
interface PluginDataDirectoryProvider {
  /**
   * Returns an existing directory in the file system where a plugin can keep its internal data.
   * Each plugin will have its own separate directory.
   */
  fun forPlugin(pluginId: String): Path

  companion object {
    /**
     * Constant held in the companion, so callers can use it without a provider instance.
     */
    const val INTERNAL_DIR = "__internal"
  }
}
