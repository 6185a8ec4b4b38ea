/*
 * Applies the enterprise configuration to each installed tool instance, keyed by channel.
 * `reconfigure` needs a loaded config path, then walks every channel's instance. It skips
 * unmanaged channels and app types that enterprise does not configure, and looks up settings by
 * exact app type and build. One kind of tool only gets its restriction notification refreshed.
 * Every other tool has its launch blocked, then runs `ConfigureToolInstance` in a child coroutine
 * while its VM option changes are computed concurrently. `composeToolUpdates` merges the
 * calculators' results into one `EnterpriseToolUpdates.Update`.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.ifNonVSCodeOrNull
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseToolTerminatorFactory
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Dependencies are `internal` because `ConfigureToolInstance` and `reconfigureIfNeededBlock`
 * receive this reconfigurator and read them from it.
 */
class EnterpriseToolsReconfigurator(
    internal val toolManager: ToolManager,
    internal val launchRestrictionManager: LaunchRestrictionManager,
    internal val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    internal val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    internal val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    internal val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    internal val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    internal val enterpriseConfigManager: EnterpriseConfigManager,
    internal val enterpriseIntelliJToolLoadedPluginsClient: EnterpriseIntelliJToolLoadedPluginsClient,
    internal val toolRunningStatusChecker: ToolRunningStatusChecker,
) {

    /**
     * Reconfigure tools even if it may not be needed
     */
    suspend fun reconfigure(toolInstancesByChannelId: Map<ChannelId, ToolInstance>, options: Map<AppTypeAndBuild, ToolV2>) {
        // `coroutineScope` makes `reconfigure` suspend until every configuration job launched
        // below has finished. Under structured concurrency, a failing job cancels its siblings and
        // the error is rethrown to the caller.
        coroutineScope {
            // Without a loaded config, or with a null config path, nothing is touched: no launch
            // is prohibited and no job is started.
            val configPath = enterpriseConfigManager.config.value?.configPath ?: return@coroutineScope
            toolInstancesByChannelId.forEach { (id, toolInstance) ->
                if (toolInstance.channel.enterprise?.isUnmanaged == true) {
                    Logger.info("Tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} is unmanaged, skipping TBE configuration")
                    return@forEach
                }
                val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
                // Lookup needs an exact app type and build match. For example, settings stored for
                // build 241.1 do not apply to build 241.2, and that tool gets a fresh `ToolV2`
                // holding only its app type and build.
                val toolSettings = (options[appTypeAndBuild] ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build))
                    .also { Logger.debug { "Initial options for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $it" } }

                // This check comes after the options are resolved and logged, so non-configurable
                // tools still show up in the debug log.
                if (WellKnownApplications.nonConfigurableByEnterprise.contains(appTypeAndBuild.appType)) {
                    return@forEach
                }

                // A null result from `ifNonVSCodeOrNull` fails the `== true` test, so those tools
                // take the full configuration path in the else branch.
                if (WellKnownApplications.ifNonVSCodeOrNull(toolInstance) { toolInstance.tool.intellijExtension == null } == true) {
                    toolManager.changeToolInstance(id) { connectedTool ->
                        EnterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(
                            connectedTool,
                            toolSettings.notifications.ideExpiration
                        )
                    }
                } else {
                    // The launch is prohibited synchronously, before the child coroutine starts,
                    // so the tool cannot be started while its configuration is still pending.
                    launchRestrictionManager.prohibitLaunch(
                        id,
                        LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                    )
                    launch {
                        // VM option changes are computed in `async` so the work overlaps with the
                        // rest of `ConfigureToolInstance`. The result is handed over as a
                        // `Deferred` rather than a value.
                        val calculatingVmOptionsChanges = async {
                            enterpriseVmOptionsChangesCalculator.calculateChanges(
                                toolInstance,
                                toolSettings.vmOptions,
                                configPath
                            )
                        }
                        // `ConfigureToolInstance` is invoked with the launched coroutine's scope,
                        // so any coroutines it starts are children of this tool's job.
                        ConfigureToolInstance(
                            toolInstance,
                            this@EnterpriseToolsReconfigurator,
                            toolSettings,
                            id,
                            configPath,
                            calculatingVmOptionsChanges
                        )(this)
                    }
                }
            }
        }
    }

    /**
     * Reconfigure tools if needed.
     */
    suspend fun reconfigureIfNeeded(toolInstancesByChannelId: Map<ChannelId, ToolInstance>, options: Map<AppTypeAndBuild, ToolV2>) {
        coroutineScope {
            // Wrapping the call in `coroutineScope` gives any work started by
            // `reconfigureIfNeededBlock` a scope that this function waits on before returning.
            reconfigureIfNeededBlock(toolInstancesByChannelId, this@EnterpriseToolsReconfigurator, options)
        }
    }

    /**
     * Starts from a default `Update` and copies in only the fields whose calculator reported
     * changes. A VM result is a single variant, so at most one of `vmOptions` and
     * `predefinedVmOptions` is set.
     */
    internal fun composeToolUpdates(
        vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
        disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
        downloadedPlugins: List<EnterpriseRequiredPluginSetting>
    ): EnterpriseToolUpdates.Update {
        var updates = EnterpriseToolUpdates.Update()
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
            updates = updates.copy(
                vmOptions = vmOptionsChanges.vmOptions
            )
        }
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
            updates = updates.copy(
                predefinedVmOptions = vmOptionsChanges.vmOptions
            )
        }
        // The disabled and not-disabled plugin lists are converted to settings together, along
        // with the immediate-update flag, so they always come from the same calculator result.
        if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
            updates = updates.copy(
                disabledPlugins = disabledPluginsChanges.enterpriseDisabledPlugins.map { it.toEnterpriseSetting() },
                notDisabledPlugins = disabledPluginsChanges.enterpriseNotDisabledPlugins.map { it.toEnterpriseSetting() },
                doesContainImmediateDisabledPluginsUpdate = disabledPluginsChanges.doesRequireImmediateUpdate
            )
        }
        // An empty download list leaves `requiredPlugins` at the default value of `Update`.
        if (downloadedPlugins.isNotEmpty()) {
            updates = updates.copy(requiredPlugins = downloadedPlugins)
        }
        return updates
    }

}

// Forced settings are always kept; others only if their plugin is not in the given list
internal fun List<EnterpriseSettingWithPluginInfo>.without(list: List<EnterpriseSettingWithPluginInfo>) =
    filter { setting ->
        setting.forced || !list.toSet()
            .map { it.pluginId }
            .contains(setting.pluginId)
    }
