/*
 * Declares how tools are launched, either by channel and tool id with optional project, arguments
 * and run modes, or directly from an executable path. Both return a Deferred, and launches in
 * progress are exposed as a set of channel ids.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import okio.Path

interface ToolLaunchManager {
    fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        projectPath: String? = null,
        launchArguments: List<String>? = null,
        wait: Boolean = false,
        runAsMode: RunAsMode? = null,
        runInSplitMode: Boolean? = null,
    ): Deferred<Unit>

    fun launchTool(
        path: Path,
        arguments: List<String>,
        runAsMode: RunAsMode,
    ): Deferred<Unit>

    val currentlyOpening: StateFlow<Set<ChannelId>>
}
