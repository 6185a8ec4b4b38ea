/*
 * Carries an enterprise plugin subscriptions file forward when a tool is reinstalled or upgraded,
 * copying it from the previous build's configuration directory into the new build's. It runs as a
 * low-priority installer step and only acts when an enterprise config is loaded and the new tool
 * has an IntelliJ extension. The path resolver gives both locations. Missing files, unchanged
 * paths and IO errors are logged and end the step without throwing, so the installation itself is
 * never blocked.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstaller
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.io.IOException
import okio.FileSystem
import org.tinylog.kotlin.Logger

class EnterprisePluginSubscriptionsImporter(
  private val fileSystem: FileSystem,
  private val enterprisePluginSubscriptionsPathResolver: EnterprisePluginSubscriptionsPathResolver,
  private val enterpriseConfigManager: EnterpriseConfigManager,
) : ToolInstaller {

  override val priority: ToolInstaller.Priority = ToolInstaller.Priority.LOW

  override suspend fun install(installedTool: InstalledTool, channelState: ChannelState.Installing): InstalledTool {
    // The cast below only succeeds when the channel's previous tool was an installed one;
    // otherwise there is no old file to copy from.
    if (enterpriseConfigManager.config.value != null && installedTool.intellijExtension != null) {
      (channelState.tool as? InstalledTool)?.let { oldTool ->
        copyTbePluginSubscriptionsFile(oldTool, installedTool, channelState.channel)
      }
    }
    return installedTool
  }

  private suspend fun copyTbePluginSubscriptionsFile(
    oldTool: InstalledTool,
    newTool: InstalledTool,
    channel: Channel
  ) {
    val oldToolInstance = ToolInstance(channel, oldTool)
    val oldTbeSubscriptionsPath = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(oldToolInstance)

    try {
      // A missing old file means there is nothing to carry forward.
      if (oldTbeSubscriptionsPath == null || !fileSystem.exists(oldTbeSubscriptionsPath)) {
        Logger.warn("Unable to get tbe file path for previous version of tool $oldToolInstance")
        return
      }
    } catch (ioException: IOException) {
      Logger.error(ioException, "Unexpected IO error occurred while peeking $oldTbeSubscriptionsPath file")
      return
    }

    val instance = ToolInstance(channel, newTool)

    val newTbeSubscriptionsPath = enterprisePluginSubscriptionsPathResolver.resolvePluginSubscriptionsPath(instance)
    if (newTbeSubscriptionsPath == null) {
      Logger.warn("Unable to get tbe file path for new version of tool $oldToolInstance")
      return
    }

    // Equal paths mean both builds share one configuration directory, so the file is already where
    // the new build reads it.
    if (oldTbeSubscriptionsPath == newTbeSubscriptionsPath) {
      Logger.debug("tbe-plugin-subscriptions.json path has not changed for the tool '${channel.installationDirectory}': $oldTbeSubscriptionsPath")
      return
    }

    try {
      // A file already at the new location is kept rather than overwritten with the old one.
      if (fileSystem.exists(newTbeSubscriptionsPath)) {
        Logger.info("Tool '${channel.installationDirectory}' will use existing '$newTbeSubscriptionsPath', no tbe-plugin-subscriptions.json will be copied from the previous version")
        return
      }

      // The resolver always appends two segments to the configuration directory, so the parent is
      // never null here.
      fileSystem.createDirectories(newTbeSubscriptionsPath.parent!!)
      fileSystem.copy(oldTbeSubscriptionsPath, newTbeSubscriptionsPath)
      Logger.info("Copied '$oldTbeSubscriptionsPath' to '$newTbeSubscriptionsPath' for tool '${channel.installationDirectory}'")
    } catch (e: IOException) {
      // Errors are logged and swallowed, so install still returns the new tool.
      Logger.error("Unable to copy '$oldTbeSubscriptionsPath' to '$newTbeSubscriptionsPath'. ${e::class.simpleName}: ${e.message}")
    }
  }

}
