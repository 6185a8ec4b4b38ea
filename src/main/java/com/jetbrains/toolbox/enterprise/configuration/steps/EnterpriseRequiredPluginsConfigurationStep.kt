/*
 * Installs enterprise-required plugins into a tool instance as one configuration step, then
 * records the required set on the instance it returns. If the enterprise options mark no plugins
 * as auto-installed, the instance is instead marked as having no required plugins. Otherwise the
 * already-downloaded plugins are handed to the plugins manager. If installing fails, those
 * downloads are deleted and the original instance is kept.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import org.tinylog.kotlin.Logger
import java.io.IOException
import kotlin.coroutines.coroutineContext

class EnterpriseRequiredPluginsConfigurationStep(
  private val fileSystem: FileSystem,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val enabledPlugins: EnabledPluginOptionsV2,
  private val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
) : EnterpriseToolConfigurationStep {
  override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
    if (enabledPlugins.autoInstalled.isEmpty()) {
      return EnterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseRequiredPlugins(toolInstance)
    }

    var updatedToolInstance = toolInstance
    // With auto-installed plugins configured but nothing downloaded, installing is skipped, yet
    // the auto-installed list is still recorded below.
    if (downloadedPlugins.isNotEmpty()) {
      val toolName = displayNameWithVersion(toolInstance.channel, toolInstance.tool)
      Logger.info("Installing TBE required plugins for $toolName")
      updatedToolInstance = try {
        enterpriseRequiredPluginsManager.installPlugins(toolInstance, downloadedPlugins, enabledPlugins)
      } catch (e: Exception) {
        // Cleanup is best effort: results without a path are skipped, and a failed delete is only
        // logged, so the rest are still removed.
        downloadedPlugins.forEach {
          val path = it.downloadResult.path ?: return@forEach
          try {
            fileSystem.deleteRecursively(path)
          } catch (ex: IOException) {
            Logger.warn(ex, "Unable to remove downloaded plugin at $path")
          }
        }
        // The catch also traps cancellation, so this rethrows when the coroutine was cancelled
        // instead of logging it as an install failure.
        coroutineContext.ensureActive()
        Logger.warn(e, "Failed to install TBE required plugins for $toolName")
        // The assignment has not happened yet, so this is still the original toolInstance.
        updatedToolInstance
      }
    }

    return EnterpriseToolInstanceUpdater.updateToolInstanceWithEnterpriseRequiredPlugins(updatedToolInstance, enabledPlugins.autoInstalled)
  }

  override val displayName: LocalizableString = trl("Installing plugins…")
}
