/*
 * Asks the snackbar manager to close the snackbar held in snackbarInfo, which must be non-null on
 * entry.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun closeSnackbarAction(
    snackbarManager: SnackbarManager,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    snackbarManager.closeSnackbar(snackbarInfo.value!!)
}
