package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Implementation for VSCode disabled plugins manager.
 * VSCode does not have a way to flag a plugins as disabled, and they have to be uninstalled instead.
 * Because of this, this Disabled plugins manager is not doing anything for persisting the list of disabled plugins.
 * The disabled plugins are uninstalled when the function for disabled plugins persisting is called.
 */
class VSCodeDisabledPluginsManagerImpl(private val vsCodeCliRunner: VSCodeCliRunner) : ToolDisabledPluginsManager {
  override fun matches(toolInstance: ToolInstance) = WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)

  override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
    // Disabled state is never stored, so there is nothing to report.
    return emptyList()
  }

  override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, disabledPluginsIds: List<PluginId>) {
    val installedExtensionsBuffer = StringBuffer()
    val success = vsCodeCliRunner.runVSCodeCLICommand(
      toolInstance,
      VSCodeCommand.listExtensions(),
      ProcessOutputHandler.ReadLineByLine { installedExtensionsBuffer.append(it).append('\n') }
    )
    // Each output line is trimmed and lowercased so ids compare regardless of case.
    val installedExtensions = installedExtensionsBuffer.toString().lines().map { it.trim().lowercase() }
    // If listing failed, nothing is uninstalled, since the installed set is unknown.
    if (success) {
      disabledPluginsIds.forEach {
        // The id and the listed entries are both lowercased, so Foo.Bar matches a listed
        // foo.bar or Foo.Bar.
        if (it.id.lowercase() in installedExtensions) {
          // The uninstall result is ignored, so one failure does not stop the rest.
          vsCodeCliRunner.runVSCodeCLICommand(toolInstance, VSCodeCommand.unInstallExtension(it.id))
        }
      }
    }
  }

  override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {

  }
}
