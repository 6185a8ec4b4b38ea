/*
 * Handles "install-plugin" URIs by reading plugin parameters from the query and checking that the
 * machine has an enterprise config and an active account. It then installs the plugin into each
 * matching installed tool. handle picks its targets from the tool manager model: VSCode-type tools
 * for the OTHER ecosystem, and tools with an IntelliJ extension for any other ecosystem. For each
 * target, installPlugin resolves a download URL and passes a configurator to
 * toolManager.reconfigure, and OTHER-ecosystem tools are launched afterwards. A failed check ends
 * the request, with a warning or silently.
 */
package com.jetbrains.toolbox.enterprise.plugins

import com.jetbrains.toolbox.enterprise.isVSCodeType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJToolRestarter
import com.jetbrains.toolbox.feed.PluginId
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.Ecosystem
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import org.tinylog.kotlin.Logger
import java.net.URI

class EnterpriseInstallPluginProtocolHandler(
    private val toolManager: ToolManager,
    private val availableToolProvider: AvailableToolProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterprisePluginInstallationManager: EnterprisePluginInstallationManager,
    private val enterprisePluginDownloadUrlResolver: EnterprisePluginDownloadUrlResolver,
    private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
    private val processLauncher: ProcessLauncher,
) : ProtocolHandler {
    /**
     * Only the URI host is compared, so the scheme and path play no part in matching.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == "install-plugin"

    override suspend fun handle(uri: URI) {
        val query = uri.parseQuery()

        // All parameters but pluginId are optional, and an absent key yields null.
        val pluginId = query["pluginId"]
        val pluginVersion = query["version"]
        val pluginChannel = query["channel"]
        val pluginSource = query["source"]
        // A missing ecosystem falls back to JB_IDE; the name is matched ignoring case, and an unknown
        // name stops the request with a warning.
        val ecosystemName = query["ecosystem"]
        val ecosystem = ecosystemName?.let { name -> Ecosystem.values().firstOrNull { it.name.equals(name, ignoreCase = true) } }
            ?: if (ecosystemName == null) Ecosystem.JB_IDE else {
                Logger.warn("Unknown ecosystem '$ecosystemName'")
                return
            }
        // pluginId is checked after the ecosystem, so an unknown ecosystem ends the request with
        // only its own warning even when pluginId is also missing.
        if (pluginId == null) {
            Logger.warn("Required parameter 'pluginId' is missed")
            return
        }
        // The config is checked before the account, so a machine with neither gets only the join
        // warning.
        val machineConfig = enterpriseConfigManager.config.value?.machineConfig
        if (machineConfig == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please join the organization first")
            return
        }
        if (enterpriseAccountProvider.activeAccount.value == null) {
            Logger.warn("JetBrains IDE Services is not configured for your machine. Please log in the organization first")
            return
        }

        // Channels whose state cannot become a ToolInstance are dropped. The OTHER ecosystem then
        // keeps only VSCode-type tools, and every other ecosystem keeps tools that have an
        // IntelliJ extension.
        val targetTools = toolManager.model.value.mapNotNull { (channelId, state) ->
            state.toToolInstanceOrNull()?.let { toolInstance ->
                channelId to toolInstance
            }
        }.filter { (_, toolInstance) ->
            if (ecosystem == Ecosystem.OTHER) {
                WellKnownApplications.isVSCodeType(toolInstance.tool.toolId)
            } else {
                toolInstance.tool.intellijExtension != null
            }
        }
        // No matching tool ends the request without any log entry.
        if (targetTools.isEmpty()) {
            return
        }

        // Each target is installed separately with the same parameters; a missing channel becomes
        // Stable, while a missing version or source stays null.
        targetTools.forEach { (channelId, toolInstance) ->
            installPlugin(
                channelId = channelId,
                toolInstance = toolInstance,
                machineConfig = machineConfig,
                pluginId = PluginId(pluginId),
                pluginVersion = pluginVersion?.let(::BuildNumber),
                pluginChannel = pluginChannel?.let(::EnterprisePluginChannel) ?: EnterprisePluginChannel.stable,
                pluginSource = pluginSource?.let(::EnterprisePluginSource),
            )
            // The launch runs for every OTHER target, including ones where installPlugin returned
            // early without reconfiguring.
            if (ecosystem == Ecosystem.OTHER) {
                // launch the tool in case of VSCode
                processLauncher.launch(ToolParameters.of(toolInstance))
            }
        }
    }

    private fun installPlugin(
        channelId: ChannelId,
        toolInstance: ToolInstance,
        machineConfig: TbeMachineConfig,
        pluginId: PluginId,
        pluginVersion: BuildNumber?,
        pluginChannel: EnterprisePluginChannel,
        pluginSource: EnterprisePluginSource?
    ) {
        // A tool missing from the available catalog is skipped without a log; its catalog entry
        // supplies the product code, which may be null.
        val toolWithVersions = availableToolProvider.state.value.tools[toolInstance.tool.toolId] ?: return
        // A null URL from the resolver also skips this tool silently.
        val pluginUrl = enterprisePluginDownloadUrlResolver.resolveUrl(
            config = machineConfig,
            toolId = toolInstance.tool.toolId.value,
            buildNumber = toolInstance.tool.buildNumber,
            productCode = toolWithVersions.tool.intelliJProperties?.productCode?.code,
            pluginId = pluginId,
            pluginVersion = pluginVersion?.value,
            pluginChannel = pluginChannel,
            pluginSource = pluginSource?.value,
        ) ?: return

        val pluginInstallationToolConfigurator: EnterprisePluginInstallationToolConfigurator =
            EnterprisePluginInstallationToolConfigurator(
                pluginId,
                pluginUrl,
                pluginVersion,
                pluginChannel,
                pluginSource,
                enterprisePluginInstallationManager,
                enterpriseIntelliJToolRestarter,
            )
        // The installation is carried out by the tool manager reconfiguring this channel with the
        // configurator, which holds the URL, parameters, installation manager and restarter.
        toolManager.reconfigure(
            channelId = channelId,
            reconfigurator = pluginInstallationToolConfigurator,
        )
    }
}
