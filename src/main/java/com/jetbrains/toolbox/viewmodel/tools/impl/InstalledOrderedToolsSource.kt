/*
 * Exposes the installed tools as an ordered StateFlow of channel-id and tool-description pairs,
 * returned unchanged from the view model's tool state manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

suspend fun InstalledOrderedToolsSource.invoke(scope: CoroutineScope): StateFlow<List<Pair<ChannelId, ToolDescription>>> {
    return viewModel.toolStateManager.getOrderedTools()
}

class InstalledOrderedToolsSource(val viewModel: ToolsListViewModelImpl)
