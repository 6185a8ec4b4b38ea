/*
 * Models a tool process as a closed set of states: no process, launching, discovering, running,
 * exiting and terminated. Small capability interfaces mark which states expose a pid, projects, a
 * channel id, a connection or a remote-dev status. The extension accessors at the end read those
 * fields by checking for the interface, not for the concrete state. No order between states is
 * enforced here.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.launcher.ToolParameters

sealed interface ToolProcessState {
    /**
     * Only the three RunningProcess states implement this. Exiting and DiscoveringViaStatus carry
     * a pid field without it, so pidOrNull yields null for them.
     */
    sealed interface HasPid {
        val pid: Pid
    }

    sealed interface HasProjects {
        val projects: Set<ProjectId>
    }

    /**
     * Launching and DiscoveringViaStatus hold a channelId but do not implement this, so
     * channelIdOrNull returns null for them; Exiting does implement it.
     */
    sealed interface MaybeHasChannelId {
        val channelId: ChannelId?
    }

    sealed interface MaybeHasConnection {
        val connection: IdeConnection?
    }

    sealed interface MaybeHasRemoteDevStatus {
        val remoteDevStatus: ToolRemoteDevStatus?
    }

    data object NoProcess : ToolProcessState

    data class Launching(
        val channelId: ChannelId,
        val projectPath: String?,
        val runAs: RunAsMode?,
        val launchArguments: List<String>?,
        val handleOut: ProcessOutputHandler?,
        val handleErr: ProcessOutputHandler?,
        val toolParametersOverride: ToolParameters?,
    ) : ToolProcessState

    data class Discovering(
        override val connection: IdeConnection,
    ) : ToolProcessState, MaybeHasConnection

    data class DiscoveringViaStatus(
        val channelId: ChannelId,
        val pid: Pid,
    ) : ToolProcessState

    data class ProcExists(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess
    
    data class ToolActive(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess, HasProjects

    /**
     * Has the same fields as ToolActive and still counts as running for isRunning.
     */
    data class ToolError(
        override val pid: Pid,
        override val channelId: ChannelId?,
        override val connection: IdeConnection?,
        override val projects: Set<ProjectId>,
        override val remoteDevStatus: ToolRemoteDevStatus?,
    ) : RunningProcess, HasProjects

    data class Exiting(
        val pid: Pid,
        val forced: Boolean,
        override val channelId: ChannelId?,
    ) : ToolProcessState, MaybeHasChannelId

    data object Terminated : ToolProcessState

    sealed interface RunningProcess : ToolProcessState, HasPid, MaybeHasChannelId,
        MaybeHasConnection, MaybeHasRemoteDevStatus
}

/**
 * True for exactly ProcExists, ToolActive and ToolError.
 */
fun ToolProcessState.isRunning() = this is ToolProcessState.RunningProcess
val ToolProcessState.pidOrNull: Pid?
    get() =
        when (this) {
            is ToolProcessState.HasPid -> pid
            else -> null
        }
val ToolProcessState.channelIdOrNull: ChannelId?
    get() =
        when (this) {
            is ToolProcessState.MaybeHasChannelId -> channelId
            else -> null
        }
/**
 * Discovering always supplies a non-null connection here, while the running states may give null.
 */
val ToolProcessState.connectionOrNull: IdeConnection?
    get() =
        when (this) {
            is ToolProcessState.MaybeHasConnection -> connection
            else -> null
        }
