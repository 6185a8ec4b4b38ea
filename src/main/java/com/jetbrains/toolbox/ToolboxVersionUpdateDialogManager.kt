/*
 * Holds the one version-update dialog currently presented. It acts both as the presenter that sets
 * the dialog and as the provider that exposes it as a read-only StateFlow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ToolboxVersionUpdateDialogManager : ToolboxVersionUpdateDialogPresenter, ToolboxVersionUpdateDialogProvider {
    /**
     * null means no dialog. A new presentDialog call replaces the current dialog rather than
     * queueing behind it.
     */
    private val _dialog = MutableStateFlow<ToolboxVersionUpdateDialog?>(null)
    override val dialog: StateFlow<ToolboxVersionUpdateDialog?> = _dialog.asStateFlow()

    override fun presentDialog(dialog: ToolboxVersionUpdateDialog) {
        // StateFlow skips emitting when the new value equals the current one.
        _dialog.value = dialog
    }

    override fun hideDialog() {
        _dialog.value = null
    }
}
