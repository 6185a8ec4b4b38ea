/*
 * Starts a new process for an installed channel and reports an Attach event with its pid and the
 * channel id. The channel is resolved from the tool manager's model first; if it is missing or its
 * tool is not an InstalledTool, a Failure is returned before anything launches. Values in the
 * Launching state override the channel's run mode, arguments and tool parameters.
 */
package com.jetbrains.toolbox.tools.process.workers

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ToolProcessStateWorker
import com.jetbrains.toolbox.tools.launchArguments
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class LaunchingStateWorker(
    private val toolManager: ToolManager,
    private val processLauncher: ProcessLauncher
) : ToolProcessStateWorker<ToolProcessState.Launching> {
    override val state = ToolProcessState.Launching::class

    override suspend fun handle(state: ToolProcessState.Launching): ToolProcessEvent? {
        val channelId = state.channelId
        Logger.debug("Firing a process for ${channelId}")

        // The safe cast yields null both when the channel is absent and when it does not hold an
        // installed tool.
        val channel = toolManager.model.value[channelId] as? ChannelState.HoldsInstalledTool
            ?: run {
                Logger.warn("Channel $channelId not found")
                return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId not found"))
            }
        val installedTool = channel.tool
            .takeIf { it is InstalledTool }
            ?: run {
                Logger.warn("Channel $channelId is in invalid state")
                return ToolProcessEvent.Failure(IllegalStateException("Channel $channelId is in invalid state"))
            }

        // An explicit run mode in the state wins; otherwise the channel's runAsAdministrator flag
        // picks administrator or user.
        val runAs = state.runAs
            ?: if (channel.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser

        // State arguments replace the channel's arguments rather than being merged, and the
        // project path, if any, goes last; e.g. channel ["-a"], no state arguments, project "/p"
        // gives ["-a", "/p"].
        val processArguments = (state.launchArguments ?: channel.launchArguments)
            .plus(listOfNotNull(state.projectPath))
        val toolParameters = state.toolParametersOverride
            ?: ToolParameters.of(installedTool, channel.channel)
        val process = ProcessParameters(
            processArguments,
            asAdmin = runAs,
        )

        return try {
            // A null from launch is turned into an exception by error and reported as a Failure
            // below.
            val launchedProcess = processLauncher.launch(toolParameters, process)
                ?: error("no process was fired")

            val pid = Pid(launchedProcess.pid())

            ToolProcessEvent.Attach(launchedProcess, pid, channelId)
        } catch (ex: Exception) {
            // Rethrows on cancellation so only real launch errors become Failure events.
            currentCoroutineContext().ensureActive()
            Logger.warn(ex, "Failed to launch process for ${channelId}")
            ToolProcessEvent.Failure(ex)
        }
    }
}
