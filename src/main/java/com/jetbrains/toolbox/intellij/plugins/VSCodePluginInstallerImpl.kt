package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

/**
 * Implementation for VSCode IDEs plugins installer.
 * Installs the downloaded plugin file, or the plugin by its id, through the VSCode CLI.
 */
class VSCodePluginInstallerImpl(private val vsCodeCliRunner: VSCodeCliRunner) : ToolPluginInstaller {
  override suspend fun installPlugin(toolInstance: ToolInstance, pluginId: PluginId, downloadedPluginPath: Path?): InstallSuccess? {
    // Other tools get null, the same as a failed install.
    if (!WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)) return null

    // downloadedPluginPath can be null if the plugin comes from Marketplace.
    val pathOrId = downloadedPluginPath?.toString() ?: pluginId.id
    val isSuccess = vsCodeCliRunner.runVSCodeCLICommand(
      toolInstance,
      VSCodeCommand.installExtension(pluginId.id, pathOrId)
    )
    // Carries the path installed from, or null when installed by id.
    return if (isSuccess) InstallSuccess(downloadedPluginPath) else null
  }
}
