/*
 * Runs the install of one enterprise plugin as a tool reconfiguration step. reconfigure hands the
 * tool to the restarter together with an update that lists this plugin as required. The call to
 * the installation manager goes inside the block passed to the restarter. Every plugin coordinate
 * comes from the constructor, so an instance only ever installs the plugin it was built with.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator

import kotlinx.coroutines.flow.StateFlow

import okhttp3.HttpUrl

/**
 * Tool reconfigurator that installs an enterprise plugin into a tool.
 *
 * The installation runs through the tool restarter, which relaunches the tool if needed
 * with the plugin marked as required.
 */
internal class EnterprisePluginInstallationToolConfigurator(
  private val pluginId: PluginId,
  private val pluginUrl: HttpUrl,
  private val pluginVersion: BuildNumber?,
  private val pluginChannel: EnterprisePluginChannel,
  private val pluginSource: EnterprisePluginSource?,
  private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
) : ToolReconfigurator {

  /**
   * The label is built once from the plugin id when the object is created.
   */
  override val displayName: StateFlow<LocalizableString> = SingleStateFlow(
    trl("Installing plugin {{pluginId}}…", "pluginId" to pluginId.id)
  )

  /**
   * Returns whatever the restarter returns. The same toolInstance is passed both as the first and
   * as the third argument.
   */
  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {

    // The update lists only this plugin: an EnterpriseSetting built from its id, true and null,
    // plus pluginVersion, which may be null.
    return enterpriseIntelliJToolRestarter.runWithToolRelaunchingIfNeeded(
      toolInstance,
      EnterpriseToolUpdates.Update(
        requiredPlugins = listOf(
          EnterpriseRequiredPluginSetting(EnterpriseSetting(pluginId.id, true, null), pluginVersion)
        )
      ),
      toolInstance
    ) {
      // Installation sits in the block handed to the restarter rather than running before the
      // call, so the restarter decides when it is invoked.
      enterprisePluginInstallationManager.installPlugin(
        toolInstance = toolInstance,
        pluginUrl = pluginUrl,
        pluginId = pluginId,
        pluginVersion = pluginVersion,
        pluginChannel = pluginChannel,
        pluginSource = pluginSource
      )
    }
  }
}
