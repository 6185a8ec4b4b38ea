/*
 * Private inline shortcut giving a ToolsListViewModelImpl its process manager's per-channel tool
 * status flow.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.StateFlow

private suspend inline fun ToolsListViewModelImpl.statusPerChannel(): StateFlow<Map<ChannelId, ToolStatus>> {
    return toolProcessManager.getStatusPerChannel()
}
