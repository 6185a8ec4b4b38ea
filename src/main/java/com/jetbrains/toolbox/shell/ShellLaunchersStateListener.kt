/*
 * Callback contract told when a shell launcher script is created for a tool or removed, given the
 * launcher's path.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

interface ShellLaunchersStateListener {
    fun onShellLauncherCreated(toolInfo: ToolInfo, launcher: Path)

    fun onShellLauncherRemoved(launcher: Path)
}
