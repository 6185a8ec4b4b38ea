/*
 * Creates a launcher as a symbolic link to the tool's resolved executable, after rejecting a
 * directory at the path and creating missing parents.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.shell.model.ToolInfo
import com.jetbrains.toolbox.shell.resolver.ExecutableResolver
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class SymlinkCreator(private val resolver: ExecutableResolver, private val fileSystem: FileSystem) : ShellLauncherCreator {

    override fun createLauncher(tool: ToolInfo, file: Path) {
        val fileMetadata = fileSystem.metadataOrNull(file)
        check(fileMetadata == null || !fileMetadata.isDirectory) {
            "Unable to create symlink at '$file' because there is a directory at this path."
        }

        file.parent?.run { fileSystem.createDirectories(this) }

        val mainExecutablePath = resolver.resolveExecutablePath(tool)

        // Any existing entry is removed first, since a link cannot be created over it.
        fileSystem.delete(file)
        fileSystem.createSymlink(file, mainExecutablePath)
    }
}
