package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolLaunchManager {
    fun launchTool(
        channelId: ChannelId,
        toolId: String,
        projectPath: String? = null,
        arguments: List<String>? = null,
        checkForUpdates: Boolean = false,
        runAsMode: RunAsMode? = null,
        elevated: Boolean? = null,
    ): Deferred<Unit>

    /**
     * Launches an executable by path instead of by channel and tool id. Every parameter here must
     * be given.
     */
    fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode,
    ): Deferred<Unit>

    val currentlyOpening: StateFlow<Set<ChannelId>>
}
