/*
 * Delegates path resolution to another resolver, then requires the result to exist in the injected
 * file system.
 */
package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path

internal class ExecutableResolverImpl(
    private val fileSystem: FileSystem,
    private val pathResolver: ExecutablePathResolver
) : ExecutableResolver {

    override fun resolveExecutablePath(tool: ToolInfo): Path {
        val resolvedPath = pathResolver.resolveExecutablePath(tool)
        // A missing path throws IllegalStateException instead of returning.
        check(fileSystem.exists(resolvedPath)) { "No executable found at '$resolvedPath'" }

        return resolvedPath
    }
}
