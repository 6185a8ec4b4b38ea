/*
 * Maps a tool instance to its enterprise plugin subscriptions file, which lives in a fixed
 * subfolder of the IntelliJ configuration directory. The result is null when that directory can't
 * be resolved.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsPathResolver(
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver
) {

  suspend fun resolvePluginSubscriptionsPath(toolInstance: ToolInstance): Path? {
    val configDirectoryPath = intellijDirectoriesPathResolver.resolveConfigurationDirectoryPath(toolInstance)

    // Callers treat null as "no file", so a tool without a config directory is skipped rather than
    // failing.
    if (configDirectoryPath == null) {
      Logger.warn(
        "Path to TBE plugin subscriptions can't be resolved " +
          "for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}."
      )
      return null
    }
    // For a config directory /cfg/Idea this yields /cfg/Idea/tbe/tbe-plugin-subscriptions.json.
    return configDirectoryPath / "tbe" / "tbe-plugin-subscriptions.json"
  }
}
