/*
 * Pairs a key path with a callback that receives the dialog's boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAgentAdditionConfirmationViewModel(val keyPath: String, val answer: (Boolean) -> Unit) : DialogViewModel
