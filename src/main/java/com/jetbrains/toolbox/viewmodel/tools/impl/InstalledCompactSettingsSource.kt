/*
 * Exposes the compact tool settings, keyed by ChannelId, as a StateFlow passed through unchanged
 * from the owning view model's tool settings manager.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

suspend fun InstalledCompactSettingsSource.invoke(scope: CoroutineScope): StateFlow<Map<ChannelId, CompactToolSettings>> {
    return viewModel.toolSettingsManager.getCompactSettings()
}

class InstalledCompactSettingsSource(val viewModel: ToolsListViewModelImpl)
