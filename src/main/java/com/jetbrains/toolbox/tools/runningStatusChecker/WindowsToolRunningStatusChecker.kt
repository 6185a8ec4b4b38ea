/*
 * Reports a tool as running on Windows when any process listed by win32Processes has a path inside
 * the tool's installation directory. getRunningProcesses returns every such pid and path pair, and
 * isRunning checks that this list is non-empty.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

class WindowsToolRunningStatusChecker(private val win32Processes: Win32Processes = Win32Integration) :
    ToolRunningStatusChecker {
    override fun isRunning(toolInstance: ToolInstance) =
        getRunningProcesses(toolInstance).isNotEmpty()

    /**
     * Unlike a first-match search, this keeps all matching processes in the order they were
     * listed.
     */
    fun getRunningProcesses(toolInstance: ToolInstance): List<Pair<Pid, Path>> {
        val toolInstallationDirectory = toolInstance.channel.installationDirectory
        return win32Processes.listProcesses().filter { (_, path) ->
            toolInstallationDirectory.contains(path)
        }
    }
}
