/*
 * Resolves a plugin id, passed through sanitizeDirName, to a subdirectory of the root data
 * directory and creates it before returning the path.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.common.extensions.sanitizeDirName
import okio.FileSystem
import okio.Path

internal class PluginDataDirectoryProviderImpl(
  private val fileSystem: FileSystem,
  private val rootPluginDataDirectory: Path
) : PluginDataDirectoryProvider {
  override fun forPlugin(pluginId: String): Path = rootPluginDataDirectory.resolve(pluginId.sanitizeDirName()).apply {
    // Creating missing parents too, so the path exists even on first use.
    fileSystem.createDirectories(this)
  }
}
