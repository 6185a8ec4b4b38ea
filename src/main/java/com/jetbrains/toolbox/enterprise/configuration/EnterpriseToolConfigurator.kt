/*
 * Applies enterprise-managed options to an installed tool instance and returns the possibly
 * updated instance. configure blocks launching of the tool's channel while configureTool runs,
 * provided a channel id can be found for the installation directory. configureTool returns early
 * for unmanaged or non-configurable tools, or when the enterprise config or licensed account is
 * missing. Otherwise it fetches options for the tool's build and adds an enterprise extension to
 * the channel. It then runs an ordered list of steps through EnterpriseMultistepToolConfigurator,
 * either a single restriction-notification step or steps built from concurrently computed plugin
 * and VM option results.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.toolbox.enterprise.ifNonVSCodeOrNull
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.UniversalToolConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

/**
 * Most collaborators are kept internal rather than private, so they stay reachable from within the
 * module.
 */
class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    internal val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    internal val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    internal val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    internal val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolManagerProvider: ToolManagerProvider,
    internal val idesMetrics: IDESMetrics
) : UniversalToolConfigurator() {

  /**
   * Falls back to the original instance when configureTool yields null, so callers always receive
   * an instance.
   */
  override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
    val channelId = toolManagerProvider.toolManager.tryFindChannelIdByInstallationPath(toolInstance.channel.installationDirectory)
    val reason = LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE

    // With no channel id there is nothing to restrict, so configuration runs without a launch
    // lock.
    if (channelId == null) {
      return configureTool(toolInstance) ?: toolInstance
    }

    // The tool must not be launched while the enterprise configuration is being applied
    launchRestrictionManager.prohibitLaunch(channelId, reason)
    // The allowLaunch call sits in finally so an exception or coroutine cancellation cannot leave
    // the channel locked.
    try {
      return configureTool(toolInstance) ?: toolInstance
    } finally {
      launchRestrictionManager.allowLaunch(channelId, reason)
    }
  }

  private suspend fun configureTool(toolInstance: ToolInstance): ToolInstance? {
    // A channel with no enterprise extension gives null here and is treated as managed.
    val isUnmanaged = toolInstance.channel.enterprise?.isUnmanaged == true

    if (isUnmanaged) {
      Logger.info("Tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is unmanaged, skipping TBE configuration")
      return toolInstance
    }

    val toolInfo = toolInstance.tool
    val toolId = toolInfo.toolId
    if (toolId in WellKnownApplications.nonConfigurableByEnterprise) {
      return toolInstance
    }

    val enterpriseConfig = enterpriseConfigManager.config.value

    // Only the first enterprise account is checked, and only for presence.
    val licensee = accountManager.enterprise.accounts.value.firstOrNull()
    // Without both an enterprise config and an account, the instance is returned unchanged rather
    // than null.
    if (enterpriseConfig == null || licensee == null) {
      return toolInstance
    }

    val appTypeAndBuild = AppTypeAndBuild(toolId, toolInfo.buildNumber)

    // Options are requested for this single app type and build pair, which is later used as the
    // lookup key.
    val options = enterpriseToolOptionsProvider.getToolOptions(listOf(appTypeAndBuild))

    if (options == null) {
      Logger.warn("Unable to apply TBE settings to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} due to null options")
      return toolInstance
    }

    // A missing entry falls back to a ToolV2 built only from app type and build, so the steps
    // still run, just with that object's default values.
    val toolOptions = options.toolOptions[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)

    Logger.info("The following TBE options=${toolOptions.buildDescription()} are ready to be applied to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")

    // The untrimmed description is built only when debug logging is enabled, because the lambda
    // defers it.
    Logger.debug { "Options without trimming ${toolOptions.buildDescription(false)}" }

    // The extension is appended only when none exists yet, so repeated configuration does not
    // stack duplicates.
    val updatedChannel = if (toolInstance.channel.extensions.any { it is EnterpriseChannelExtension }) {
      toolInstance.channel
    }
    else {
      toolInstance.channel.copy(extensions = toolInstance.channel.extensions + EnterpriseChannelExtension())
    }

    val updatedToolInstance = toolInstance.copy(channel = updatedChannel)

    // Comparing with true turns a null result from ifNonVSCodeOrNull into false.
    val produceConfigurationSteps = WellKnownApplications.ifNonVSCodeOrNull(updatedToolInstance) {
      updatedToolInstance.tool.intellijExtension == null
    } == true

    if (produceConfigurationSteps) {
      val configurator = EnterpriseMultistepToolConfigurator(
        listOf(
          enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(toolOptions.notifications.ideExpiration)
        )
      )

      return configurator.reconfigure(updatedToolInstance)
    }

    // The whole multi-step reconfiguration is timed under one metric, and its result becomes this
    // function's return value.
    return idesMetrics.measureDuration("enterprise_reconfigure") {
      coroutineScope {
        // The plugin download starts first so it overlaps the VM option and disabled-plugin
        // calculations below.
        val asyncRequiredPlugins = async {
          idesMetrics.measureDuration("download_plugins") {
            enterpriseRequiredPluginsManager.downloadPlugins(updatedToolInstance, toolOptions.enabledPlugins, LoadedPlugins.Unknown)
          }
        }

        // When ifNonVSCodeOrNull yields null, a Deferred holding MissingVmOptionsFile stands in,
        // so the await below has the same type in both cases.
        val asyncVmOptionsChanges = WellKnownApplications.ifNonVSCodeOrNull(updatedToolInstance) {
          async {
            enterpriseVmOptionsChangesCalculator.calculateChanges(updatedToolInstance, toolOptions.vmOptions, enterpriseConfig.configPath)
          }
        } ?: async {
          EnterpriseVmOptionsChangesCalculator.Result.MissingVmOptionsFile
        }

        // This runs on the current coroutine while both async jobs are still in progress.
        val (disabledPluginsChanges, disabledPluginsToPersist, notDisabledPluginsToPersist) = enterpriseDisabledPluginsChangesCalculator.calculateChanges(
          updatedToolInstance,
          toolOptions.disabledPlugins,
          toolOptions.enabledPlugins,
          LoadedPlugins.Unknown,
          toolOptions.pluginRules
        )

        // Inside coroutineScope, a failure in either child cancels the scope and is rethrown here.
        val vmOptionsChanges = asyncVmOptionsChanges.await()

        val plugins = asyncRequiredPlugins.await()

        val vsCodeSpecificSteps = if (WellKnownApplications.isVSCodeType(toolId)) {
          enterpriseToolConfigurationStepsFactory.createVsCodeConfigurationStep()
        } else {
          null
        }

        // listOfNotNull drops the steps that are null for this tool type and keeps the rest in the
        // listed order: notification, VM options, disabled plugins, required plugins, then the VS
        // Code step.
        val configurator = EnterpriseMultistepToolConfigurator(
          listOfNotNull(
            WellKnownApplications.ifNonVSCodeOrNull(updatedToolInstance) {
              enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(toolOptions.notifications.ideExpiration)
            },
            WellKnownApplications.ifNonVSCodeOrNull(updatedToolInstance) {
              enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(toolOptions.vmOptions, vmOptionsChanges)
            },
            enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
              disabledPluginsToPersist,
              notDisabledPluginsToPersist,
              disabledPluginsChanges
            ),
            enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(toolOptions.enabledPlugins, plugins),
            vsCodeSpecificSteps
          )
        )

        // The multistep result may be null, and configure then falls back to the original
        // instance.
        configurator.reconfigure(updatedToolInstance)
      }
    }
  }
}
