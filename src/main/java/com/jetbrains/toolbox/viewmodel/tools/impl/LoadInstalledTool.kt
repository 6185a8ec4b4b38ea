/*
 * Suspending extension that returns the installed tool for one channel id as a StateFlow,
 * delegating to getInstalledTool.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription

import kotlinx.coroutines.flow.StateFlow

internal suspend fun ToolStateManager.loadInstalledTool(channelId: String): StateFlow<ToolDescription> =
    getInstalledTool(channelId)
