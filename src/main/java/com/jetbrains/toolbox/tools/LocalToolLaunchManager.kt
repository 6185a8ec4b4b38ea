/*
 * Launches tools locally in a given coroutine scope and publishes which channels are still
 * starting. A channel launch adds its id to a shared state flow, starts the process through the
 * process manager, pauses three seconds and, if asked, waits until the process reaches Terminated,
 * then removes the id. The path-based overload hands the work straight to the launcher.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import okio.Path

class LocalToolLaunchManager(
    private val toolLauncher: ToolLauncher,
    private val toolProcessManager: ToolProcessManager,
    private val coroutineScope: CoroutineScope,
) : ToolLaunchManager {
    /**
     * Being a set, overlapping launches of one channel share one entry, so the first to finish
     * removes it for both.
     */
    override val currentlyOpening = MutableStateFlow<Set<ChannelId>>(setOf())

    override fun launchTool(
        channelId: ChannelId,
        toolId: ApplicationType,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> =
        coroutineScope.async {
            try {
                // The atomic update lets concurrent launches of different channels add and remove
                // ids without losing each other's changes.
                currentlyOpening.update { it + channelId }

                // launch the tool
                val process = toolProcessManager.launchTool(
                    channelId = channelId,
                    toolId = toolId,
                    projectPath = projectPath,
                    launchArguments = launchArguments,
                    runAsMode = runAs,
                    runInSplitMode = runInSplitMode
                )

                // give the tool some time to start
                delay(3.seconds)
                // Without wait, the deferred completes after the pause even though the process
                // keeps running.
                if (wait) {
                    // keep showing the tool as opening, until it terminates
                    process.getState().takeWhile { it != ToolProcessState.Terminated }.collect()
                }
            } finally {
                // the tool is no longer opening, whether the launch succeeded or failed
                currentlyOpening.update { it - channelId }
            }
        }

    /**
     * This overload does not change currentlyOpening.
     */
    override fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> =
        toolLauncher.launchChildTool(path, arguments, runAsMode)
}
