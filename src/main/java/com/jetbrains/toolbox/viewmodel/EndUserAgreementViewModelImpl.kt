/*
 * Backs the agreement screen with one state flow seeded from the agreement manager and the saved
 * settings. The two setters only change that flow, validateEuaAccepted marks it invalid when the
 * agreement is unticked, and acceptEua writes acceptance and the chosen statistics flag back.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class EndUserAgreementViewModelImpl(
    private val settingsManager: SettingsManager,
    private val endUserAgreementManager: EndUserAgreementManager
) : EndUserAgreementViewModel {
    /**
     * valid starts true so no error shows before the first validation attempt.
     */
    override val state: MutableStateFlow<EndUserAgreementState> = MutableStateFlow(
        EndUserAgreementState(
            accepted = endUserAgreementManager.accepted,
            valid = true,
            statisticsReportingAllowed = settingsManager.settings.value.statistics.enabled
        )
    )

    override val euaText: String
        get() = endUserAgreementManager.euaText

    override fun setAccepted(isAccepted: Boolean) {
        // Ticking clears an earlier invalid flag, but unticking never sets valid to false; only
        // validateEuaAccepted does that.
        state.update { it.copy(accepted = isAccepted, valid = it.valid || isAccepted) }
    }

    override fun setStatisticsReportingAllowed(isAllowed: Boolean) {
        state.update { it.copy(statisticsReportingAllowed = isAllowed) }
    }

    override fun validateEuaAccepted(): Boolean {
        if (!state.value.accepted) {
            state.update { it.copy(valid = false) }
            return false
        }
        return true
    }

    override fun acceptEua() {
        endUserAgreementManager.accepted = true
        // The statistics choice is read from the screen state at commit time, so earlier toggles
        // are saved only here.
        settingsManager.updateSettings { selfSettings: SelfSettings ->
            selfSettings.copy(statistics = selfSettings.statistics.copy(enabled = state.value.statisticsReportingAllowed))
        }
    }
}
