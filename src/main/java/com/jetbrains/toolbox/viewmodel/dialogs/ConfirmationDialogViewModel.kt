/*
 * Dialog model with title, text and button labels, whose answer callback receives the Boolean
 * choice.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ConfirmationDialogViewModel(
    val title: String,
    val text: String,
    val okButtonText: String,
    val cancelButtonText: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
