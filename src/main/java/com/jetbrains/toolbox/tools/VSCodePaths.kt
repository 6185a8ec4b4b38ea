package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

/**
 * As a fun interface, a lambda from ToolInstance to Path? can implement it.
 */
fun interface VSCodePaths {

    /**
     * Returns logs directory path if it is known, otherwise returns null.
     */
    fun resolveLogsDirectoryPath(tool: ToolInstance): Path?
}
