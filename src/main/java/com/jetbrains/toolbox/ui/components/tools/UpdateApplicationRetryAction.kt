/*
 * Retry callback that makes the same request as the plain update action: it updates the
 * application on this tool's channel through the view model.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

internal class UpdateApplicationRetryAction(
    private val toolsListViewModel: ToolsListViewModel,
    private val toolState: InstalledToolViewState
) : () -> Unit {

    override operator fun invoke() {
        toolsListViewModel.updateApplication(toolState.channelId)
    }
}
