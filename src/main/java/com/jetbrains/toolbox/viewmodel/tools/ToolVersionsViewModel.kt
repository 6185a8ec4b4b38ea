/*
 * Exposes tool version UI state as a StateFlow. Callers can install a distribution by id, name and
 * unmanaged flag, or cancel by channel id.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsUiState
import kotlinx.coroutines.flow.StateFlow

interface ToolVersionsViewModel {

    val state: StateFlow<ToolVersionsUiState>

    fun install(distributionId: DistributionId, toolName: String, isUnmanaged: Boolean)

    fun cancel(channelId: ChannelId)
}
