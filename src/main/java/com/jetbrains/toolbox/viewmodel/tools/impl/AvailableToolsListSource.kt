/*
 * Supplies the available-tools list by returning the tool state manager's StateFlow from the
 * owning view model, with no transformation.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.AvailableToolsList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

suspend fun AvailableToolsListSource.invoke(
    scope: CoroutineScope,
): StateFlow<AvailableToolsList> = viewModel.toolStateManager.getAvailableToolsList()

class AvailableToolsListSource(val viewModel: ToolsListViewModelImpl)
