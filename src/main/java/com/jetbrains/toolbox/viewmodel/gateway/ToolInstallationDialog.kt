/*
 * Turns a pre-install check result into a yes-or-no decision to install: success proceeds, certain
 * failure shows an error snackbar and stops, and possible failure asks through a dialog.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import kotlinx.coroutines.flow.StateFlow

class ToolInstallationDialog(
    private val manager: DialogManager,
    private val snackbarManager: SnackbarManager,
    i18nState: StateFlow<I18n>
) {

    private val i18nState: StateFlow<I18n> = i18nState

    suspend fun showDialog(message: PreInstallCheckResult): Boolean = when (message) {
        is PreInstallCheckResult.WillSucceed -> true
        is PreInstallCheckResult.WillFail -> {
            // The reason is localized with the I18n value current at call time.
            snackbarManager.installationError(message.reason.localize(i18nState.value)).also {
                snackbarManager.showSnackbar(it)
            }
            // Returns false after the snackbar is shown, so a certain failure never proceeds.
            false
        }
        is PreInstallCheckResult.MayFail -> manager.showToolInstallationMayFailDialog(
            message.reason.localize(
                i18nState.value
            )
        ) == true
    }
}
