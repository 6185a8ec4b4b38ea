/*
 * Holds a key path and failure reason, plus a no-argument callback for the dialog's reply.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshAddFailureDialogViewModel(val keyPath: String, val reason: String, val answer: () -> Unit) : DialogViewModel
