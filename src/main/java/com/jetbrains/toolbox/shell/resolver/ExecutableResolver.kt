package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.Path

/**
 * Resolves an executable path for a given tool and checks if it exists.
 * Compared to [ExecutablePathResolver], this interface ensures that the path interpreted is a real file.
 */
interface ExecutableResolver : ExecutablePathResolver {
    /**
     * Same signature as the parent, but here the returned path must also exist on disk.
     */
    override fun resolveExecutablePath(tool: ToolInfo): Path
}
