/*
 * Dialog model with observable body and error text, where a non-null inputRequests value is the
 * callback that accepts input.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

import kotlinx.coroutines.flow.StateFlow

data class AuthenticationDialogViewModel(
    val environmentId: String,
    val body: StateFlow<String>,
    val error: StateFlow<String>,
    val inputRequests: StateFlow<((input: String) -> Unit)?>
) : DialogViewModel
