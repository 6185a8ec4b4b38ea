/*
 * Pushes the global update-all-tools setting onto every channel known to the tool manager whenever
 * that setting changes after construction.
 */
package com.jetbrains.toolbox.subscriptions

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class AutoUpdateToolsAppSettingSubscription(
    private val settings: StateFlow<SelfSettings>,
    private val toolManager: ToolManager,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    init {
        scope.launch {
            // Drop(1) skips the value the state flow holds when collection starts, so creating
            // this object leaves existing per-channel choices untouched and only later changes are
            // applied.
            settings.mapState { it.tools.updateAllAutomatically }
                .drop(1)
                .collectLatest(::setAutoUpdateAllTools)
        }
    }

    private fun setAutoUpdateAllTools(autoUpdate: Boolean) {
        // Only channels present in the model at the moment of the change are updated.
        toolManager.model.value.keys.forEach { channelId ->
            toolManager.changeChannelSettings(channelId) { it.copy(autoUpdate = autoUpdate) }
        }
    }
}
