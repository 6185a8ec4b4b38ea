/*
 * Finishes an enterprise plugin install from a file that has already been downloaded. Each
 * tool-specific installer is offered the file in list order. On the first success, the plugin is
 * recorded in every enterprise extension of the tool's channel, replacing any earlier entry with
 * the same plugin id. An updated ToolInstance copy is returned, and null means no installer
 * accepted the file.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.notifications.enterprisePluginInfo
import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.notifications.PluginInfo
import com.jetbrains.toolbox.intellij.plugins.InstallSuccess
import com.jetbrains.toolbox.intellij.plugins.PluginDownloadResult
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import org.tinylog.Logger

/**
 * The list order of toolPluginInstaller sets priority when more than one installer could handle a
 * tool.
 */
class EnterprisePluginInstaller internal constructor(
  private val toolPluginInstaller: List<ToolPluginInstaller>,
  private val enterpriseNotificationManager: EnterpriseNotificationManager,
) {

  /**
   * toolInstance itself is left unchanged, so callers must use the returned copy. forced and the
   * download's eTag are only used in the recorded plugin entry.
   */
  suspend fun installPlugin(
    toolInstance: ToolInstance,
    pluginId: PluginId,
    pluginUrl: String,
    pluginVersion: BuildNumber?,
    pluginChannel: EnterprisePluginChannel,
    pluginSource: EnterprisePluginSource?,
    forced: Boolean,
    downloadResult: PluginDownloadResult.Success,
  ): ToolInstance? {

    // The first installer that succeeds wins; the rest are not tried.
    val installed: InstallSuccess? = toolPluginInstaller.firstNotNullOfOrNull {
      // A null from one installer moves on to the next one. An empty list, or nulls from all
      // installers, yields null.
      it.installPlugin(toolInstance, pluginId, downloadResult.path)
    }
    if (installed != null) {
      // VS Code-type tools get no notification entry, but their channel is still updated below.
      if (!WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)) {
        enterpriseNotificationManager.addInstalledPluginInfo(toolInstance, enterprisePluginInfo(pluginId, installed.pathToPlugin?.name))
      }
      val currentChannel = toolInstance.channel
      // Only EnterpriseChannelExtension entries are rewritten, and all other extensions keep their
      // value and position.
      val updatedChannels = currentChannel.extensions.map { extension ->
        if (extension is EnterpriseChannelExtension) {
          // pathToPlugin may be null, and then the stored folder name is null too, matching the
          // name given to the notification.
          val updatedPluginInfo = EnterpriseInstalledPlugin(
            url = pluginUrl,
            pluginId = pluginId,
            forced = forced,
            unpackedPluginFolderName = installed.pathToPlugin?.name,
            version = pluginVersion,
            channel = pluginChannel,
            source = pluginSource,
            eTag = downloadResult.eTag
          )
          Logger.debug { "Updating ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} with installed plugin info ${updatedPluginInfo}" }

          // Filtering and then appending keeps one entry per pluginId. For example, [A v1, B] with
          // A v2 installed becomes [B, A v2], so the reinstalled plugin moves to the end.
          return@map extension.copyCustomized(
            enterpriseInstalledPlugins = extension.enterpriseInstalledPlugins.filter {
              // Filter out the current plugin if present.
              it.pluginId != pluginId
            } + updatedPluginInfo
          )
        }

        return@map extension
      }

      // Only the channel's extensions change, and the data-class copies keep every other field.
      return toolInstance.copy(
        channel = currentChannel.copy(
          extensions = updatedChannels
        )
      )
    }

    // No installer succeeded, so no notification was added and no channel was changed.
    return null
  }
}
