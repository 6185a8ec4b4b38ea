/*
 * Builds the local app's settings screen state by merging the state flows of six sections into one
 * SettingsViewState. It also records tab switches as usage statistics and passes the
 * show-log-files request to the about section. The about section supplies no state, so
 * aboutEnvironment is always null here.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.flow.StateFlow

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalSettingsViewModel(
    override val about: SettingsViewModel.About,
    override val accounts: SettingsViewModel.Accounts,
    override val appearance: SettingsViewModel.Appearance,
    override val tools: SettingsViewModel.Tools,
    override val proxy: SettingsViewModel.Proxy,
    override val advanced: SettingsViewModel.Advanced,
    override val internal: SettingsViewModel.Internal,
    private val statisticsManager: StatisticsManager,
) : SettingsViewModel {
    /**
     * combineStates rebuilds the whole SettingsViewState from the latest value of every section
     * whenever any one of them emits. The title goes through trl on each rebuild.
     */
    override val state: StateFlow<SettingsViewState> = combineStates(
        accounts.state,
        appearance.state,
        tools.state,
        proxy.state,
        advanced.state,
        internal.state
    ) { accounts, appearance, tools, proxy, advanced, internal ->
        SettingsViewState(
            title = trl("Toolbox App"),
            accounts = accounts,
            appearance = appearance,
            tools = tools,
            proxy = proxy,
            advanced = advanced,
            internal = internal,
            aboutEnvironment = null,
        )
    }

    override fun onTabSwitch(uiTab: FusEnums.UITab, eventGenerator: FusEnums.UIGenerator) {
        // Each tab switch logs one OPEN event on the selfSettings counter, tagged with the tab and
        // generator the caller passed in.
        statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
            action = FusEnums.UIAction.OPEN
            generator = eventGenerator
            tab = uiTab
        }
    }

    /**
     * The about section owns this action, so this view model only forwards the click.
     */
    override fun onShowLogFilesClick() {
        about.onShowLogFilesClick()
    }
}
