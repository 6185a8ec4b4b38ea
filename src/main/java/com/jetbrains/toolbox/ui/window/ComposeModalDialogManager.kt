/*
 * Keeps an observable list of modal dialogs that composables read through a read-only view,
 * removing each entry once it closes.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class ComposeModalDialogManager {

    private val _dialogs: SnapshotStateList<ModalDialogInfo> = mutableStateListOf()

    internal val dialogs: List<ModalDialogInfo> = this._dialogs

    internal fun closePopup(info: ModalDialogInfo) {
        _dialogs.remove(info)
    }
}
