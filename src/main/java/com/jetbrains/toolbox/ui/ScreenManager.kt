package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

class ScreenManager(
    private val endUserAgreementManager: EndUserAgreementManager,
    private val storageManager: StorageManager,
    private val uiGlobalStateManager: UIGlobalState,
) {

    /**
     * Gets the [Screen] to navigate to with the current [UIGlobalState.state].
     *
     * If an [initialScreen] is provided, it is used, unless an [initialScreenOrNull] has precedence.
     *
     * @see [initialScreenOrNull]
     */
    fun initialScreen(initialScreen: Screen?): Screen {
        return initialScreenOrNull(initialScreen) ?: Screen.Main
    }

    /**
     * Gets an optional [Screen] to navigate to with the current [UIGlobalState.state].
     *
     * If an [initialScreen] is provided, it is used, unless an [initialScreenOrNull] has precedence.
     *
     * @see [initialScreen]
     */
    fun initialScreenOrNull(initialScreen: Screen?): Screen? {
        // Order matters: unfinished onboarding wins over everything, then the unaccepted
        // agreement. Only after both does an explicit screen beat the modal state.
        if (!storageManager.storage.value.onboarding.isTechnicalOnboardingFinished) {
            return Screen.Onboarding
        }
        if (!endUserAgreementManager.accepted) {
            return Screen.EndUserAgreement
        }

        return initialScreen ?: toModalScreenOrNull(uiGlobalStateManager.state.value)
    }

    /**
     * Converts any [UIModalState] to a [Screen].
     */
    fun toScreen(state: UIModalState): Screen {
        return toModalScreenOrNull(state) ?: Screen.Main
    }

    /**
     * Navigates back if the current [Screen] is blocking navigation.
     */
    fun resetBlockingScreen(navigator: Navigator) {
        // Only when the modal state is back to Normal: a blocking screen still shown then has
        // nothing behind it, so it is left.
        if (
            uiGlobalStateManager.state.value is UIModalState.Normal &&
            isBlockingScreen(navigator.current.value)
        ) {
            navigator.back(true)
        }
    }

    /**
     * These are the screens toModalScreenOrNull creates; a new modal screen belongs here too, or
     * it won't be reset.
     */
    @Suppress("RedundantIf") // Add future blocking screens above the "else" case
    private fun isBlockingScreen(screen: Screen): Boolean =
        if (
            screen is Screen.ProposeEnterpriseConfig ||
            screen is Screen.ProposeInstall ||
            screen is Screen.LicenseAgreement ||
            screen is Screen.ModalAction ||
            screen is Screen.UnhandledError
        ) {
            true
        } else {
            false
        }

    private fun toModalScreenOrNull(state: UIModalState): Screen? {
        return when (state) {
            is UIModalState.CandidateEnterpriseConfig ->
                Screen.ProposeEnterpriseConfig(
                    configUrl = state.configUrl,
                    cwmConnectionAfterJoin = state.cwmConnectionAfterJoin
                )

            is UIModalState.FeedjetItem -> Screen.ProposeInstall(state.toolBuild)
            is UIModalState.LicenseAgreement ->
                Screen.LicenseAgreement(state.licenseAgreement, state.toolName)

            is UIModalState.Progress -> Screen.ModalAction(state.message)
            is UIModalState.UnhandledError -> Screen.UnhandledError(state.error)
            // Normal maps to null, so callers fall back to Screen.Main.
            UIModalState.Normal -> null
        }
    }
}
