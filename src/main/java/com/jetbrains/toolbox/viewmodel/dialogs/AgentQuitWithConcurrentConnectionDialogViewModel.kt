/*
 * Dialog model holding an address and a Boolean answer callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

data class AgentQuitWithConcurrentConnectionDialogViewModel(
    val address: String,
    private val identity: String,
    val answer: (Boolean) -> Unit
) : DialogViewModel
