package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance

/** Tells whether a process of the tool instance runs, as the OS shows it. */
interface ToolRunningStatusChecker {
    fun isRunning(toolInstance: ToolInstance): Boolean
}
