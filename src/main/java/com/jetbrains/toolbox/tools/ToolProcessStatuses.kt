package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolProcessState

/** How a tool process state shows as the tool's status: running from the moment its pid is known until it is gone. */
fun ToolProcessState.toToolStatus(): ToolStatus = when (this) {
    is ToolProcessState.ProcExists, is ToolProcessState.ToolActive, is ToolProcessState.Exiting -> ToolStatus.RUNNING
    is ToolProcessState.ToolError -> ToolStatus.ERROR
    ToolProcessState.NoProcess, ToolProcessState.Terminated -> ToolStatus.STOPPED
    is ToolProcessState.Launching, is ToolProcessState.Discovering, is ToolProcessState.DiscoveringViaStatus -> ToolStatus.UNKNOWN
}

/** How a tool process state shows for the projects it has open. */
fun ToolProcessState.toProjectStatus(): ProjectStatus = when (this) {
    is ToolProcessState.ToolActive -> ProjectStatus.READY
    is ToolProcessState.ToolError -> ProjectStatus.ERROR
    is ToolProcessState.ProcExists, is ToolProcessState.Launching, is ToolProcessState.Discovering,
    is ToolProcessState.DiscoveringViaStatus -> ProjectStatus.PREPARING
    is ToolProcessState.Exiting, ToolProcessState.NoProcess, ToolProcessState.Terminated -> ProjectStatus.CLOSED
}
