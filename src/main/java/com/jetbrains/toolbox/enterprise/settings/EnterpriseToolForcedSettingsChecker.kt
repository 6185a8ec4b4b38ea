/*
 * Gathers tool instances from the tool manager's model, keeps IntelliJ-based ones and VS Code, and
 * builds a ToolV2 for each one whose channel has an enterprise extension. Each ToolV2 carries that
 * channel's VM options, disabled and not-disabled plugins, installed plugins and the tool's
 * notification. The ToolV2 values are keyed by tool id and build number, and then passed with the
 * instances keyed by channel id to the reconfigurator.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotifications
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

class EnterpriseToolForcedSettingsChecker(
    private val toolManager: ToolManager,
    private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
) : EnterpriseForcedSettingsChecker {

    /**
     * When no kept instance has a channel enterprise extension, this returns before the
     * reconfigurator is called and the finishing line is never logged.
     */
    override suspend fun ensureForcedSettingsAreApplied() {
        Logger.info("Starting TBE forced settings check")
        // Only IntelliJ-based tools and VS Code are checked here
        val toolInstancesByChannelId = toolManager.model.value
            .mapNotNull { (channelId, state) -> state.toToolInstanceOrNull()?.let { channelId to it } }
            .filter { it.second.channel.getIntellij() != null || (it.second.tool.toolId.equals(WellKnownApplications.VSCode)) }
            .toMap()

        // Instances without an enterprise channel extension give null here and are dropped; if two
        // instances produce equal AppTypeAndBuild keys, toMap keeps the later one's options.
        val toolOptions = toolInstancesByChannelId.values.mapNotNull { getToolOptions(it) }.toMap()
        if (toolOptions.isEmpty()) return

        enterpriseToolsReconfigurator.reconfigureIfNeeded(toolInstancesByChannelId, toolOptions)
        Logger.info("Finished TBE forced settings check")
    }

    /**
     * Channel-level settings come from the channel extension, while the notification comes from
     * the tool's own extension, which may be null and then yields a null notification.
     */
    private fun getToolOptions(toolInstance: ToolInstance): Pair<AppTypeAndBuild, ToolV2>? = toolInstance.channel.enterprise?.let { chanExt ->
        val toolExt = toolInstance.tool.enterpriseExtension

        val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
        val api = appTypeAndBuild.appType
        val buildNumber = appTypeAndBuild.build

        // Missing VM option and disabled or not-disabled plugin lists become empty lists through
        // orEmpty instead of failing.
        val enterpriseToolOptions = ToolV2(
            appType = api,
            build = buildNumber,
            vmOptions = VmOptionsV2(chanExt.enterpriseVmOptions.orEmpty()),
            disabledPlugins = DisabledPluginOptionsV2(
                chanExt.enterpriseDisabledPlugins.orEmpty()
                    .map { it.toEnterpriseSetting() },
                chanExt.enterpriseNotDisabledPlugins.orEmpty()
                    .map { it.toEnterpriseSetting() }),
            enabledPlugins = EnabledPluginOptionsV2(
                chanExt.enterpriseInstalledPlugins.map {
                    // Each installed plugin's id and forced flag go into an EnterpriseSetting
                    // whose third argument is null; the url, version, channel and source are
                    // copied across.
                    PluginInstallDataV2(
                        url = it.url,
                        enterpriseSetting = EnterpriseSetting(it.pluginId.id, it.forced, null),
                        version = it.version,
                        channel = it.channel,
                        source = it.source
                    )
                }),
            notifications = ToolNotifications(toolExt?.notification)
        )

        appTypeAndBuild to enterpriseToolOptions
    }
}
