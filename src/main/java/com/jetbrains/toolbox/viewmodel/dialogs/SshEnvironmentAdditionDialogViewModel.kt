/*
 * Carries a host, an optional user and port, and a callback taking a boolean answer.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class SshEnvironmentAdditionDialogViewModel(val host: String, val user: String?, val port: Int?, val answer: (Boolean) -> Unit) : DialogViewModel
