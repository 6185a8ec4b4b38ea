/*
 * Pairs a dialog model with a suspend callback, and awaitClosed suspends by delegating to that
 * callback.
 */
package com.jetbrains.toolbox.viewmodel.dialogs

class InternalDialogRepresentation internal constructor(
    val viewModel: DialogViewModel,
    private val awaitClosedImpl: suspend () -> Unit
) {

    suspend fun awaitClosed() {
        awaitClosedImpl()
    }
}
