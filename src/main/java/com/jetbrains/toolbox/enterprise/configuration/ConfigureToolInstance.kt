/*
 * Reconfigures one installed tool instance against an enterprise ToolV2 option. It starts the
 * installed-plugins query, plugin loading and VM options calculation as coroutines in the caller's
 * scope, then combines their results with the disabled-plugins changes into one update. If that
 * update contains anything to apply, an ordered multistep configurator and a terminator built from
 * the update go to the tool manager's reconfigureClosed. Otherwise the tool instance is changed
 * directly: launching is allowed again and the plugin sets are stored without their postponable
 * changes.
 */
package com.jetbrains.toolbox.enterprise.configuration

import com.jetbrains.toolbox.enterprise.ifNonVSCodeOrNull
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Holds one tool instance with its channel and config path, the reconfigurator that supplies every
 * collaborator, and a VM options result already being calculated elsewhere.
 */
internal class ConfigureToolInstance(
    private val toolInstance: ToolInstance,
    private val reconfigurator: EnterpriseToolsReconfigurator,
    private val option: ToolV2,
    private val channelId: ChannelId,
    private val configPath: Path,
    private val pendingVmOptionsChanges: Deferred<EnterpriseVmOptionsChangesCalculator.Result>
) {

    /**
     * Reconfigures tool.
     * @param scope coroutine scope.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Started first because plugin loading is handed this Deferred and the disabled-plugins
        // calculation awaits it below.
        val installedPlugins = scope.async { reconfigurator.installedPlugins(toolInstance) }

        // Receives the Deferred rather than its value, so this launch does not wait for the
        // installed-plugins query to finish.
        val loadingPlugins = scope.async { reconfigurator.loadingPlugins(toolInstance, option, installedPlugins) }

        // Other tools await the changes the reconfigurator is already calculating; for VS Code tools
        // ifNonVSCodeOrNull yields null and the default changes are used, so there is always a
        // deferred to await.
        val calculatingVmOptionsChanges = WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
            pendingVmOptionsChanges
        } ?: scope.async { calculatingVmOptionsChanges() }

        // Suspends on installedPlugins here; the other two coroutines keep running meanwhile. The
        // result splits into the changes to apply and the disabled and not-disabled sets to
        // persist.
        val (
            disabledPluginsChanges,
            disabledPluginsToPersist,
            notDisabledPluginsToPersist
        ) = reconfigurator.enterpriseDisabledPluginsChangesCalculator.calculateChanges(
            toolInstance,
            option.disabledPlugins,
            option.enabledPlugins,
            installedPlugins.await(),
            option.pluginRules
        )
        // Both remaining Deferreds were started before the disabled-plugins calculation, so their
        // work overlapped with it.
        val vmOptionsChanges = calculatingVmOptionsChanges.await()
        val autoInstalledPluginsToInstall = loadingPlugins.await()
        // Only setups whose plugin id the loader returned produce a setting: with auto-installed
        // setups for ids A and B and only A loaded, one setting for A results.
        val autoInstalledSettings = option.enabledPlugins.autoInstalled.mapNotNull { pluginSetup ->
            val descriptor = autoInstalledPluginsToInstall.find { it.pluginId.id == pluginSetup.enterpriseSetting.value }
                ?: return@mapNotNull null
            EnterpriseRequiredPluginSetting(pluginSetup.enterpriseSetting, pluginSetup.version)
        }

        // The tool counts as needing updates if any VM options, immediate disabled-plugin changes
        // or required plugins are present. Pending disabled or not-disabled plugins count only
        // while the tool is not running.
        val update = reconfigurator.composeToolUpdates(vmOptionsChanges, disabledPluginsChanges, autoInstalledSettings)
        // Disabled/not disabled plugin changes only count while the tool is not running
        val hasUpdates = !update.vmOptions.isNullOrEmpty()
                || !update.predefinedVmOptions.isNullOrEmpty()
                || update.doesContainImmediateDisabledPluginsUpdate
                || ((!update.disabledPlugins.isNullOrEmpty() || !update.notDisabledPlugins.isNullOrEmpty())
                    && !reconfigurator.toolRunningStatusChecker.isRunning(toolInstance))
                || !update.requiredPlugins.isNullOrEmpty()

        if (hasUpdates) {
            Logger.info { "There are updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
            Logger.debug { "Final calculated changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $update" }
            // Steps run in list order, and the configuration-ended step comes last. For VS Code,
            // listOfNotNull drops the restriction-notification and VM options steps, because
            // ifNonVSCodeOrNull yields null for them.
            val configurator = EnterpriseMultistepToolConfigurator(
                listOfNotNull(
                    WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
                        reconfigurator.enterpriseToolConfigurationStepsFactory
                            .createRestrictionNotificationConfigurationStep(option.notifications.ideExpiration)
                    },
                    WellKnownApplications.ifNonVSCodeOrNull(toolInstance) {
                        reconfigurator.enterpriseToolConfigurationStepsFactory
                            .createVmOptionsConfigurationStep(option.vmOptions, vmOptionsChanges)
                    },
                    reconfigurator.enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                        disabledPluginsToPersist,
                        notDisabledPluginsToPersist,
                        disabledPluginsChanges
                    ),
                    reconfigurator.enterpriseToolConfigurationStepsFactory
                        .createRequiredPluginsConfigurationStep(option.enabledPlugins, autoInstalledPluginsToInstall),
                    reconfigurator.enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
                        channelId.value,
                        reconfigurator.launchRestrictionManager
                    )
                )
            )
            // The terminator is derived from the same update that decided hasUpdates.
            reconfigurator.toolManager.reconfigureClosed(
                channelId,
                reconfigurator.enterpriseToolTerminatorFactory.createToolTerminator(update),
                configurator
            )
        } else {
            Logger.info { "There are no updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
            // No reconfiguration is run on this path, so the block that the enterprise
            // configuration placed on launching is lifted here.
            reconfigurator.toolManager.changeToolInstance(channelId) { instance ->
                // unblock launching of the tool
                reconfigurator.launchRestrictionManager.allowLaunch(
                    channelId,
                    LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
                )
                // Postponable changes are left out of the stored sets. When the result is not
                // Changes, orEmpty removes nothing, so the sets are stored as calculated.
                val disabledPlugins = disabledPluginsToPersist.without(
                    (disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.postponableDisableChanges.orEmpty()
                )
                val notDisabledPlugins = notDisabledPluginsToPersist.without(
                    (disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)?.postponableEnableChanges.orEmpty()
                )
                // Persists the option together with the adjusted plugin sets onto the instance
                // passed in by changeToolInstance.
                EnterpriseToolInstanceUpdater.updateToolInstance(
                    instance,
                    option,
                    disabledPlugins,
                    notDisabledPlugins
                )
            }
        }
    }
}
