/*
 * Listens for the enterprise account to go from present to absent, and on each such change removes
 * everything the organisation applied. The init block starts a collector in the given scope, which
 * calls onSignedOut for each sign-out. onSignedOut works in a fixed order: it resets the caches
 * and licence state, hides the dialog, cleans up each affected tool and then asks for one list
 * refresh.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * When the enterprise account goes away (sign-out, or leaving the organisation), undoes what the
 * organisation set up: the enterprise caches, the licence-limit state and the version gate dialog
 * are cleared, and every tool that carries enterprise settings is reconfigured (closed first, with
 * the "left the organisation" notice) by [disableEnterpriseModeConfigurator], which strips them.
 */
class EnterpriseOnAuthStateChangeSetup(
    private val applicationsRefresher: ApplicationsRefresher,
    private val configManager: EnterpriseConfigManager,
    enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    private val toolManager: ToolManager,
    private val disableEnterpriseModeConfigurator: ToolReconfigurator,
    private val caches: List<EnterpriseCacheManager<*>>,
    private val enterprisePluginSubscriptionsCleaner: EnterprisePluginSubscriptionsCleaner,
    private val enterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusManager,
    private val updateDialog: ToolboxVersionUpdateDialogPresenter,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            // Only null versus non-null matters: switching straight from one account to another
            // maps true to true, so distinctUntilChanged lets nothing through and no cleanup runs.
            enterpriseAccountProvider.activeAccount
                .map { it != null }
                .distinctUntilChanged()
                .drop(1) // the state at start is not a change
                .filter { signedIn -> !signedIn }
                .collect { onSignedOut() }
        }
    }

    private suspend fun onSignedOut() {
        // If no config or machine config is loaded, the safe calls make the string template log
        // "null" as the organisation name.
        Logger.info("Enterprise account is gone (organisation: ${configManager.config.value?.machineConfig?.companyName}); removing enterprise settings")
        caches.forEach { it.reset() }
        enterpriseLicenseLimitStatusManager.updateLicenseLimitStatus(false)
        updateDialog.hideDialog()
        // The model map is read once when the loop starts, and the loop visits its entries in that
        // map's order.
        for ((channelId, state) in toolManager.model.value) {
            // States that do not resolve to a tool instance are skipped.
            val toolInstance = state.toToolInstanceOrNull() ?: continue
            // A tool is cleaned if either source has enterprise settings, for example a plain
            // channel with a tool that still has an enterprise extension.
            if (toolInstance.channel.enterprise == null && toolInstance.tool.enterpriseExtension == null) continue
            enterprisePluginSubscriptionsCleaner.removePluginSubscriptions(toolInstance)
            toolManager.reconfigureClosed(
                channelId,
                enterpriseToolTerminatorFactory.createToolTerminator(EnterpriseToolUpdates.Clearing),
                disableEnterpriseModeConfigurator,
            )
        }
        // A single refresh runs after all tools are handled, not one per tool.
        applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
    }
}
