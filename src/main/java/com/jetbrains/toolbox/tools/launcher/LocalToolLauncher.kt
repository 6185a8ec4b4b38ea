/*
 * Turns a launch request for a channel into tool and process parameters, announces it on
 * toolLaunch, then hands it to the platform ProcessLauncher. All of this runs inside an async
 * block on the given scope. An unknown channel, or a tool that is not installed, makes error throw
 * an IllegalStateException inside that block, which the returned Deferred carries.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class LocalToolLauncher(
    private val processLauncher: ProcessLauncher,
    private val toolManager: ToolManager,
    private val coroutineScope: CoroutineScope
) : ToolLauncher {
    /**
     * With no replay and no buffer, emit waits until every current subscriber has taken the event,
     * and the event is dropped when nobody is subscribed.
     */
    private val _toolLaunch = MutableSharedFlow<ToolLauncher.ToolLaunch>()

    override val toolLaunch: SharedFlow<ToolLauncher.ToolLaunch> = _toolLaunch.asSharedFlow()

    override fun launchTool(
        channelId: ChannelId,
        projectPath: String?,
        wait: Boolean,
        runAs: RunAsMode?,
        launchArguments: List<String>?
    ): Deferred<Unit> = coroutineScope.async {
        val channelState = toolManager.model.value[channelId]
            ?: error("Channel $channelId not found")
        val tool = channelState.tool as? InstalledTool ?: error("Channel $channelId is in invalid state")

        // An explicit runAs wins over the channel's administrator setting. The same holds for
        // launchArguments, where even an empty list overrides the channel's list.
        val asAdmin = runAs ?: if (channelState.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
        val arguments = launchArguments ?: channelState.channel.launchArguments

        val toolParameters = ToolParameters.of(tool, channelState.channel)
        // The project path, when given, goes last, after the launch arguments.
        val processParameters = ProcessParameters(
            arguments = arguments + listOfNotNull(projectPath),
            wait = wait,
            asAdmin = asAdmin
        )

        // The event is emitted before the process starts, so observers see the launch even if
        // starting fails.
        _toolLaunch.emit(ToolLauncher.ToolLaunch(tool, processParameters))

        // The returned ProcessHandle is discarded.
        processLauncher.launch(toolParameters, processParameters)

        Unit
    }

    override fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode): Deferred<Unit> {
        return coroutineScope.async {
            // Child tools skip the channel lookup and the toolLaunch event.
            processLauncher.launch(ToolParameters.of(path, arguments), ProcessParameters(asAdmin = runAs))
            Unit
        }
    }
}
