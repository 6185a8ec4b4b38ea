package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

/**
 * Holds the shared managers and file system. Each create method combines them with per-call
 * enterprise data and returns a new step instance.
 */
class EnterpriseToolConfigurationStepsFactory internal constructor(
  private val fileSystem: FileSystem,
  private val toolDisabledPluginsManagers: List<ToolDisabledPluginsManager>,
  private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
  private val vsCodeConfigurator: VSCodeConfigurator,
) {
  /**
   * ideExpiration may be null and is passed through unchanged.
   */
  fun createRestrictionNotificationConfigurationStep(ideExpiration: ToolNotification?): EnterpriseToolConfigurationStep {
    return EnterpriseRestrictionNotificationConfigurationStep(ideExpiration)
  }

  fun createVmOptionsConfigurationStep(
    vmOptions: VmOptionsV2,
    vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
  ): EnterpriseToolConfigurationStep {
    return EnterpriseVmOptionsConfigurationStep(enterpriseVmOptionsManager, enterpriseConfigManager, vmOptions, vmOptionsChanges)
  }

  fun createDisabledPluginsConfigurationStep(
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>,
    disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
  ): EnterpriseToolConfigurationStep {
    return EnterpriseDisabledPluginsConfigurationStep(toolDisabledPluginsManagers, disabledPlugins, notDisabledPlugins, disabledPluginsChanges)
  }

  /**
   * The file system is used only here, so the step can delete downloaded plugins when installation
   * fails.
   */
  fun createRequiredPluginsConfigurationStep(
    enabledPlugins: EnabledPluginOptionsV2,
    downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
  ): EnterpriseToolConfigurationStep {
    return EnterpriseRequiredPluginsConfigurationStep(fileSystem, enterpriseRequiredPluginsManager, enabledPlugins, downloadedPlugins)
  }

  fun createVsCodeConfigurationStep(): EnterpriseToolConfigurationStep {
    // This step only writes the config file as a side effect and returns the instance unchanged.
    // It keeps the default "Configuring…" label, and exceptions from writeConfig are not caught.
    return object : EnterpriseToolConfigurationStep {
      override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        vsCodeConfigurator.writeConfig()
        return toolInstance
      }
    }
  }

  fun createConfigurationEndedStep(
    channelId: String,
    launchRestrictionManager: LaunchRestrictionManager,
  ): EnterpriseToolConfigurationStep {
    return EnterpriseInitialConfigurationEndedStep(channelId, launchRestrictionManager)
  }
}
