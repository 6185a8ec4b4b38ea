/*
 * Suspending extension that returns one channel's tool settings as a StateFlow by delegating to
 * getSettings.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager

import kotlinx.coroutines.flow.StateFlow

internal suspend fun ToolSettingsManager.loadSettings(channelId: String): StateFlow<ToolSettings> =
    getSettings(channelId)
