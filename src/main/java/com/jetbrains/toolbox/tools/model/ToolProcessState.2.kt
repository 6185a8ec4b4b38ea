package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.station.comms.services.IdeConnection

fun ToolProcessState.isRunning() = this is ToolProcessState.RunningProcess
/**
 * Null for any state other than HasPid, so a null result does not tell a missing pid apart from a
 * state that never has one.
 */
val ToolProcessState.pidOrNull: Pid?
    get() =
        when (this) {
            is ToolProcessState.HasPid -> pid
            else -> null
        }
val ToolProcessState.channelIdOrNull: String?
    get() =
        when (this) {
            is ToolProcessState.MaybeHasChannelId -> channelId
            else -> null
        }
val ToolProcessState.connectionOrNull: IdeConnection?
    get() =
        when (this) {
            is ToolProcessState.MaybeHasConnection -> connection
            else -> null
        }
