/*
 * Creates a snackbar through the manager's test call, keeps it in snackbarInfo while showSnackbar
 * runs, then clears it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun snackbarTestAndShow(
    snackbarManager: SnackbarManager,
    snackbarText: MutableState<TextFieldValue>,
    defaultText: String,
    textOnlyChecked: MutableState<Boolean>,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    // An empty field falls back to defaultText, while any typed text is used as is.
    val text = snackbarText.value.text.ifEmpty { defaultText }
    snackbarInfo.value = snackbarManager.test(
        text,
        textOnlyChecked.value
    )
    snackbarManager.showSnackbar(snackbarInfo.value!!)
    // snackbarInfo holds the snackbar only during showSnackbar, the window in which
    // closeSnackbarAction can read it.
    snackbarInfo.value = null
}
