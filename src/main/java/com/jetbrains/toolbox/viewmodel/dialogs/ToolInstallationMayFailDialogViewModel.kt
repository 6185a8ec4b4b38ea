/*
 * Carries a reason text and a callback that receives the dialog's boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class ToolInstallationMayFailDialogViewModel(val reason: String, val answer: (Boolean) -> Unit) : DialogViewModel
