/*
 * Contract for a view model that publishes the list of frontend tools to clean up and deletes
 * either one of them or all of them.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.flow.StateFlow

interface FrontendToolCleanupViewModel {
    val state: StateFlow<FrontendToolCleanupViewState>

    fun deleteFrontendTool(tool: FrontendToolCleanupViewState.FrontendTool, uiGenerator: FusEnums.UIGenerator)

    fun deleteAllFrontendTools(uiGenerator: FusEnums.UIGenerator)
}
