/*
 * Checks whether enterprise-forced settings must be reapplied to one installed tool and, if they
 * must, queues a multistep reconfiguration for its channel. Installed plugins, loaded plugins and
 * VM-option changes are computed concurrently in the caller's coroutine scope. They are then
 * merged with disabled-plugin changes into one set of tool updates. When an update is needed and
 * the channel is not already pending configuration, a step chain and a terminator go to the tool
 * manager; otherwise launching is allowed again for the CONFIGURING_BY_ENTERPRISE reason.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.ifNonVSCodeOrNull
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlin.collections.listOfNotNull

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import okio.Path

import org.tinylog.kotlin.Logger

internal suspend fun CoroutineScope.reapplyForcedSettings(
    toolInstance: ToolInstance,
    reconfigurator: EnterpriseToolsReconfigurator,
    option: ToolV2,
    channelId: ChannelId,
    configPath: Path,
) {
    val installedPluginsSeq = async { reconfigurator.installedPlugins(toolInstance) }
    // The Deferred for installed plugins is passed as is, so this job starts at once and the
    // installed list is computed only once for both consumers.
    val loadingPluginsSeq =
        async { reconfigurator.loadingPlugins(toolInstance, option, installedPluginsSeq) }
    // For VS Code instances ifNonVSCodeOrNull yields null, so the elvis branch starts the
    // top-level calculatingVmOptionsChanges() instead of the config-path based calculation.
    val calculatingVmOptionsChanges = WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
        async { CalculateVmOptionsChanges(reconfigurator, toolInstance, option, configPath).calculate() }
    } ?: run {
        async { calculatingVmOptionsChanges() }
    }

    // Awaiting installed plugins here suspends until that job ends; the result unpacks into the
    // changes plus the disabled and not-disabled plugin lists used by the disabled-plugins step.
    val (disabledPluginsChanges, disabledPlugins, notDisabledPlugins) =
        reconfigurator.enterpriseDisabledPluginsChangesCalculator
            .calculateChanges(
                toolInstance,
                option.disabledPlugins,
                option.enabledPlugins,
                installedPluginsSeq.await(),
                option.pluginRules,
            )

    val vmOptionsChanges = calculatingVmOptionsChanges.await()
    val plugins = loadingPluginsSeq.await()
    // Keeps only auto-installed configs whose id matches a loaded plugin: with three such configs
    // and one match, one setting remains, since misses map to null and are filtered out.
    val requiredPlugins = option.enabledPlugins.autoInstalled
        .mapTo(mutableListOf()) { pluginConfig ->
            plugins.find { it.pluginId.id == pluginConfig.enterpriseSetting.value }?.let {
                EnterpriseRequiredPluginSetting(
                    enterpriseSetting = pluginConfig.enterpriseSetting,
                    version = pluginConfig.version,
                )
            }
        }.filterNotNull()

    // These combined updates feed both the check below and the terminator.
    val toolUpdates = reconfigurator.composeToolUpdates(
        vmOptionsChanges,
        disabledPluginsChanges,
        requiredPlugins,
    )
    // Disabled plugin changes alone only force an update while the tool isn't running
    val updateRequired = !toolUpdates.vmOptions.isNullOrEmpty() ||
        toolUpdates.doesContainImmediateDisabledPluginsUpdate ||
        ((!toolUpdates.disabledPlugins.isNullOrEmpty() || !toolUpdates.notDisabledPlugins.isNullOrEmpty()) &&
            !reconfigurator.toolRunningStatusChecker.isRunning(toolInstance)) ||
        !toolUpdates.requiredPlugins.isNullOrEmpty()
    if (updateRequired) {
        val channelState = reconfigurator.toolManager.model.value[channelId]
        // A channel already in ConfigurationPending returns early, so a second reconfiguration is
        // not queued over it.
        if (channelState is ChannelState.ConfigurationPending) {
            Logger.info("Skip TBE forced settings reapplication since ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is already in the `ConfigurationPending` state")
            return
        }

        Logger.info("TBE forced settings will be reapplied to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // listOfNotNull drops the VM-options step for VS Code, leaving disabled plugins, required
        // plugins and the ending step in that order.
        val toolConfigurator = EnterpriseMultistepToolConfigurator(
            listOfNotNull(
                WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
                    reconfigurator.enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                        option.vmOptions,
                        vmOptionsChanges,
                    )
                },
                reconfigurator.enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                    disabledPlugins,
                    notDisabledPlugins,
                    disabledPluginsChanges,
                ),
                reconfigurator.enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                    option.enabledPlugins,
                    plugins,
                ),
                reconfigurator.enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
                    channelId = channelId.value,
                    launchRestrictionManager = reconfigurator.launchRestrictionManager
                ),
            )
        )
        // The terminator is built from the same updates that made this reconfiguration required.
        val toolTerminator = reconfigurator.enterpriseToolTerminatorFactory.createToolTerminator(toolUpdates)

        with(reconfigurator) {
            toolManager.reconfigureClosed(
                channelId = channelId,
                terminator = toolTerminator,
                reconfigurator = toolConfigurator,
            )
        }
    } else {
        Logger.info("No forced TBE settings to reapply to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)}")
        // When nothing changes, no configurator runs, so launching is allowed again here directly.
        reconfigurator.launchRestrictionManager.allowLaunch(
            channelId,
            LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
        )
    }
}
