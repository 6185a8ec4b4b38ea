/*
 * Resolves a macOS executable by first requiring the tool's install directory to exist, then
 * asking the plist resolver for the executable path inside it.
 */
package com.jetbrains.toolbox.shell.resolver

import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class MacExecutablePathResolver(
    private val fileSystem: FileSystem,
    private val plistResolver: PlistResolver,
) : ExecutablePathResolver {

    override fun resolveExecutablePath(tool: ToolInfo): Path {
        check(fileSystem.exists(tool.installDir)) {
            "Failed to resolve executable path for ${tool.installDir}"
        }

        // A null from the plist resolver becomes an IllegalStateException via error.
        return plistResolver.resolveExecutablePath(tool.installDir)
            ?: error("Failed to read plist info of ${tool.installDir}")
    }
}
