/*
 * Zero-argument callback that asks the tools list view model to update the application on this
 * tool's channel, read at each call.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class UpdateApplicationAction(
    private val toolsListViewModel: ToolsListViewModel,
    private val toolState: InstalledToolViewState,
) : () -> Unit {

    override operator fun invoke() {
        toolsListViewModel.updateApplication(toolState.channelId)
    }
}
