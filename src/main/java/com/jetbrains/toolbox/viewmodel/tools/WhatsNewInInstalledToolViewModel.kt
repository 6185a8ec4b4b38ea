/*
 * Exposes a nullable UI state flow for one installed tool, with commands to update it, cancel that
 * update or skip it.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolUiState
import kotlinx.coroutines.flow.StateFlow

interface WhatsNewInInstalledToolViewModel {
    val state: StateFlow<WhatsNewInInstalledToolUiState?>

    fun update()
    fun cancelUpdate()
    fun skipUpdate()
}
