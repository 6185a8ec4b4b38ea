/*
 * Exposes the internal developer settings panel as a view state and writes each edit from that
 * panel back into the settings store. The state combines the stored settings with whether the
 * active JetBrains account is internal, and it checks feed and plugin sources against that account
 * and the build flags. Each setter copies the internal settings with one field changed. Feed and
 * plugin source changes also schedule an application list refresh, which runs as a coroutine on
 * the injected scope, as do the statistics actions and the test exception.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.getJba
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.ToolFeedSource
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Keeps no mutable state of its own: every value lives in settingsManager, so an edit shows up in
 * state only after the settings flow emits again.
 */
internal class LocalInternalSettingsViewModel(
    private val settingsManager: SettingsManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val statisticsManager: StatisticsManager,
    private val snackbarManager: SnackbarManager,
    accountManager: AccountManager,
    private val coroutineScope: CoroutineScope
) : SettingsViewModel.Internal {

    /**
     * Recomputed whenever either the settings or the active account emits; a missing account maps
     * to false, so staging is then treated as not allowed.
     */
    override val state: StateFlow<SettingsViewState.Internal?> = combineStates(
        settingsManager.settings,
        accountManager.getJba().activeAccount
            .mapState { it?.isInternal() ?: false }) { settings, isInternalJbAccount ->
        with(settings) {
            // Null tells the UI there is no internal panel to show while internal settings are
            // disabled.
            if (!internal.enabled) {
                null
            } else {
                // When station mode is off, the hotkey is hidden from the view state below, though
                // the stored value is kept.
                val isQuickAIChatEnabled = this.internal.isStationMode
                // Fall back to the production feed when the stored source isn't allowed for this account or build
                val toolFeedSource = internal.toolFeedSource.takeIf {
                    // Example: a stored STAGING source with a non-internal account fails this
                    // check, takeIf gives null, and the source falls back to PRODUCTION; FILE and
                    // URL pass only if the build allows changing the feed source.
                    when (it) {
                        ToolFeedSource.STAGING -> isInternalJbAccount
                        ToolFeedSource.FILE, ToolFeedSource.URL -> Build.allowChangingFeedSource
                        ToolFeedSource.PRODUCTION -> true
                    }
                } ?: ToolFeedSource.PRODUCTION
                // Persists the corrected source and schedules a refresh; the write makes settings
                // emit again, and on that pass the stored and effective sources match, so this
                // branch is not taken twice.
                if (toolFeedSource != internal.toolFeedSource) {
                    onToolFeedSourceChange(toolFeedSource)
                }

                // The first twelve arguments are positional and must follow the constructor's
                // parameter order; the seventh comes from the top-level statistics settings, not
                // the internal ones.
                SettingsViewState.Internal(
                    internal.welcome,
                    internal.showHiddenTools,
                    internal.gateway,
                    internal.enableDevcontainersIntegration,
                    internal.showAiChat,
                    internal.browserIntegration,
                    statistics.enabled,
                    internal.frameFreezeDetectEnabled,
                    internal.additionalNetworkLatency,
                    internal.showBandwidthUsage,
                    internal.logTransportMetrics,
                    internal.multiWindowMode,
                    aiChatHotkey = if (isQuickAIChatEnabled) internal.aiChatHotkey else null,
                    newEnvironmentFormBusyExtensionTime = internal.newEnvironmentFormBusyExtensionTime,
                    stagingAsFeedSourceAllowed = isInternalJbAccount,
                    toolFeedSource = toolFeedSource,
                    toolFeedPath = internal.toolFeedFilePath.takeIf { Build.allowChangingFeedSource },
                    toolFeedUrl = internal.toolFeedUrl.takeIf { Build.allowChangingFeedSource },
                    advancedIDEDirectoryManagementEnabled = internal.advancedIDEDirectoryManagementEnabled,
                    enableLicenseUI = internal.enableLicenseUI,
                    useModernClientConnectionFlow = internal.useModernClientConnectionFlow,
                    useSymmetricalAnimatedBorderStyle = internal.useSymmetricalAnimatedBorderStyle,
                    pluginsSource = internal.pluginsSource.takeIf { Build.allowChangingFeedSource }?.let {
                        // Turns the stored moniker back into an instance; an unknown moniker, or a
                        // build that forbids changing sources, yields null.
                        MarketplaceInstance.values.firstOrNull { instance -> instance.moniker == internal.pluginsSource }
                    },
                    enableJbidesRdIntegration = internal.enableJbidesRdIntegration,
                    detectToolsFreezes = internal.detectToolsFreezes
                )
            }
        }
    }

    /**
     * Records a usage counter each time the internal section is expanded, tagged with whichever UI
     * element triggered it.
     */
    override fun onSectionExpand(eventGenerator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = eventGenerator
            section = FusEnums.SelfSettingsSection.INTERNAL
        }
    }

    /**
     * Like the other simple handlers, this rewrites only the named field through a copy of the
     * current internal settings and leaves every other field as it was.
     */
    override fun onAnimatedBorderStyleChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useSymmetricalAnimatedBorderStyle = value) }
    }

    /**
     * The duration is stored as given; no range check happens here.
     */
    override fun onAdditionalLatencyChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(additionalNetworkLatency = value) }
    }

    override fun onWelcomeChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(welcome = value) }
    }

    override fun onBrowserIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(browserIntegration = value) }
    }

    override fun onFrameFreezeDetectChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(frameFreezeDetectEnabled = value) }
    }

    override fun onShowHiddenToolsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showHiddenTools = value) }
    }

    override fun onGatewayIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(gateway = value) }
    }

    override fun onDevcontainersIntegrationChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableDevcontainersIntegration = value) }
    }

    override fun onShowBandwidthUsageChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(showBandwidthUsage = value) }
    }

    override fun onLogTransportMetricsChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(logTransportMetrics = value) }
    }

    override fun onAdvancedIDEDirectoryManagementChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(advancedIDEDirectoryManagementEnabled = value) }
    }

    override fun onEnableLicenseUIChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableLicenseUI = value) }
    }

    override fun onUseModernClientConnectionFlowChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(useModernClientConnectionFlow = value) }
    }

    /**
     * Stored even while station mode is off; state simply reports null for it until station mode
     * is enabled.
     */
    override fun onAiChatHotkeyChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(aiChatHotkey = value) }
    }

    /**
     * Also called from the state mapping when a stored source is not allowed; the refresh is
     * launched so this call returns without waiting for the list to reload.
     */
    override fun onToolFeedSourceChange(value: ToolFeedSource) {
        settingsManager.updateInternalSettings { it.copy(toolFeedSource = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Saved and refreshed on every call, even when the selected source is not FILE; state exposes
     * the path only if the build allows changing the feed source.
     */
    override fun onToolFeedPathChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedFilePath = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Same as the file path: stored and refreshed on every call, whatever source is selected.
     */
    override fun onToolFeedUrlChange(value: String) {
        settingsManager.updateInternalSettings { it.copy(toolFeedUrl = value) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Only the moniker is persisted; state resolves it back to an instance by matching monikers.
     */
    override fun onPluginsSourceChange(value: MarketplaceInstance) {
        settingsManager.updateInternalSettings { it.copy(pluginsSource = value.moniker) }
        launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Thrown inside a coroutine, so the failure goes to the scope's exception handling rather than
     * back to the caller.
     */
    override fun throwException() {
        launch { throw Exception("Hello there!") }
    }

    override fun showUnsentStatistics() {
        launch {
            statisticsManager.openEventLog()
        }
    }

    /**
     * The snackbar appears only after the forced dump has returned, because both steps run one
     * after the other in the same coroutine.
     */
    override fun forceSubmitStatistics() {
        launch {
            statisticsManager.forcedDumpJBAnalytics()
            snackbarManager.showSnackbar(snackbarManager.statisticsWasSent())
        }
    }

    override fun onNewEnvironmentFormBusyExtensionTimeChange(value: Duration) {
        settingsManager.updateInternalSettings { it.copy(newEnvironmentFormBusyExtensionTime = value) }
    }

    override fun onEnableJbidesRdIntegration(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(enableJbidesRdIntegration = value) }
    }

    override fun onDetectToolsFreezesChange(value: Boolean) {
        settingsManager.updateInternalSettings { it.copy(detectToolsFreezes = value) }
    }

    /**
     * Every coroutine this class starts is bound to the injected scope, so cancelling that scope
     * also cancels pending refreshes and statistics work.
     */
    private fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }
}
