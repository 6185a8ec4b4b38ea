package com.jetbrains.toolbox.shell.generator

import com.jetbrains.toolbox.shell.model.ToolInfo

/**
 * Generates the content of shell scripts launching installed tools.
 */
interface ShellLauncherGenerator {

    /**
     * Returns the whole script text, which callers write to the launcher file.
     */
    fun generateShellScript(tool: ToolInfo): String
}
