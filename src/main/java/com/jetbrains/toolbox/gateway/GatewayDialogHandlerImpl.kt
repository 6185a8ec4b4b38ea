/*
 * Holds at most one visible dialog in a state flow. Showing succeeds only while no dialog is
 * current, and once a dialog's future completes, that dialog is removed.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.gateway.GatewayUiDialogsHandler.DialogModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import org.tinylog.kotlin.Logger

class GatewayDialogHandlerImpl : GatewayUiDialogsHandler {
    override val currentDialog = MutableStateFlow<DialogModel?>(null)

    fun showDialog(model: DialogModel): Boolean {
        // Any completion, including cancellation, clears this model only if it is still current.
        model.future.handle { _, _ -> hideDialog(model, force = false) }
        return currentDialog.compareAndSet(null, model)
    }

    fun hideDialog(model: DialogModel, force: Boolean) {
        // Cancelling the future after the swap triggers the handler again, which then finds
        // nothing to clear.
        val hidden = currentDialog.compareAndSet(model, null)
        if (hidden) {
            model.future.cancel(false)
        } else if (force) {
            // Force clears whichever dialog is current, even a different model, and cancels its
            // future.
            currentDialog.getAndUpdate { null }?.future?.cancel(false)
            Logger.warn("hideDialog force-hid a dialog")
        }
    }
}
