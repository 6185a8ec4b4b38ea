package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Creates a launcher (a shell script or a symlink) for a tool at the given path.
 */
interface ShellLauncherCreator {
    /**
     * Implementations overwrite any existing non-directory entry at file.
     */
    fun createLauncher(tool: ToolInfo, file: Path)
}
