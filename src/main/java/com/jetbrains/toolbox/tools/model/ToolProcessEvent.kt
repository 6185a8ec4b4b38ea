/*
 * Models the lifecycle of a tool process as a sealed set of events: launching or attaching, status
 * reports, discovery, failure, status timeout and exit. Request and Multiqueueable extend the
 * Queueable marker, which sets them apart from the plain notification events.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessEvent {
    sealed interface Queueable : ToolProcessEvent
    data class InjectChannelId(val channelId: ChannelId) : ToolProcessEvent
    /**
     * Every field except channelId is nullable, so a launch can leave out the project, run mode,
     * arguments, output handlers and parameter override.
     */
    data class Launch(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?
    ) : ToolProcessEvent
    data class Status(
        val state: ProcState,
        val projects: Set<ProjectId>,
        val remoteDevStatus: ToolRemoteDevStatus?
    ) : ToolProcessEvent {
        sealed interface ProcState {
            data object Ok : ProcState
            data object Error : ProcState
        }
    }
    data class Failure(val cause: Throwable) : ToolProcessEvent
    data object StatusTimeout : ToolProcessEvent
    data class Exit(val pid: Pid) : ToolProcessEvent
    data class Discover(val connection: IdeConnection) : ToolProcessEvent
    sealed interface Request: Queueable {
        data class Shutdown(val forced: Boolean) : Request
    }
    data class DiscoverViaStatus(val channelId: ChannelId, val pid: Pid) : ToolProcessEvent
    /**
     * Pairs a JDK ProcessHandle with its pid; channelId may be null here, unlike in Launch and
     * DiscoverViaStatus.
     */
    data class Attach(
        val processHandle: ProcessHandle,
        val pid: Pid,
        val channelId: ChannelId?
    ) : ToolProcessEvent

    /**
     * Unlike Queueable and Request, this interface is not sealed, so it can be implemented outside
     * this hierarchy.
     */
    interface Multiqueueable : Queueable
}
