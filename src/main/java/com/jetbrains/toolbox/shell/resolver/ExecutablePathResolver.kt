package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Resolves an executable path for a given tool
 */
fun interface ExecutablePathResolver {
    /**
     * Resolves an executable path for the given [tool].
     *
     * To resolve a tool path means to:
     * - interpret the platform specific tool representation to simple file path in the file system
     * - ensure the path is absolute
     */
    fun resolveExecutablePath(tool: ToolInfo): Path
}
