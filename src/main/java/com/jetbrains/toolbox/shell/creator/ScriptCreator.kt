/*
 * Writes a generated launcher script to the given path. It rejects a directory at that path,
 * creates any missing parent folders and writes the generator's text. On systems other than
 * Windows it then adjusts the file's permissions.
 */
package com.jetbrains.toolbox.shell.creator

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.common.platform.OS as PlatformOS
import com.jetbrains.toolbox.shell.generator.ShellLauncherGenerator
import com.jetbrains.toolbox.shell.model.ToolInfo
import okio.FileSystem
import okio.Path
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class ScriptCreator(private val generator: ShellLauncherGenerator, private val fileSystem: FileSystem) : ShellLauncherCreator {

    override fun createLauncher(tool: ToolInfo, file: Path) {
        val fileMetadata = fileSystem.metadataOrNull(file)
        check(fileMetadata == null || !fileMetadata.isDirectory) {
            "Unable to create script file at '$file' because there is a directory at this path."
        }

        // Parents must exist before the sink opens, or the write fails; a path with no parent
        // skips this step.
        file.parent?.run { fileSystem.createDirectories(this) }

        val script = generator.generateShellScript(tool)

        // With mustCreate set to false, an existing file is overwritten; use closes the buffered
        // sink, which flushes the text.
        fileSystem.sink(file, false).buffer().use {
            it.writeString(script, OS.systemCharset)
        }

        if (!PlatformOS.isWindows) {
            fileSystem.setReadable(file, true, false)
            fileSystem.setWritable(file, true, true)
            fileSystem.setExecutable(file, true, false)
        }
    }
}
