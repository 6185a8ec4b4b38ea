/*
 * Starts a tool on Linux from its command, resolved to a canonical path, and hands the start to
 * the base class's executeProcess. When the caller does not wait, the tool allows it and
 * /usr/bin/setsid is usable, the script runs through setsid. Otherwise the script runs directly.
 * Tool arguments always come before caller arguments.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.isExecutable
import com.jetbrains.toolbox.common.io.isSystem
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class LinuxProcessLauncher(
    override val processes: ProcessRunner,
    private val fileSystem: FileSystem
) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ): ProcessHandle? {
        // Resolving the canonical path reads the file system, so it must not run on the main
        // thread.
        assertNotMainThread("java.io.File.canonicalPath")

        val command = toolParameters.command
        if (command == null) {
            Logger.warn("Could not launch tool, command is not specified")
            return null
        }

        // Launch the tool by its canonical path
        val script = File(command.toFile().canonicalPath)
        val setsid = File("/usr/bin/setsid")
        // When fileSystem is not the system file system, the check is skipped and setsid counts as
        // usable.
        val isSetsidExecutable = !fileSystem.isSystem() || fileSystem.isExecutable(setsid.toOkioPath())
        if (!isSetsidExecutable) {
            Logger.warn("$setsid executable is not found")
        }

        // Example: script /opt/t/bin/t.sh, tool arguments [-a] and caller arguments [p] give
        // setsid /opt/t/bin/t.sh -a p. The workingDir is set explicitly because the default would
        // be setsid's own directory, /usr/bin.
        return if (!processParameters.wait && toolParameters.allowsSetsid && isSetsidExecutable) {
            executeProcess(
                file = setsid,
                processParameters = processParameters.copy(arguments = listOf(script.toString()) + toolParameters.arguments + processParameters.arguments),
                workingDir = script.parentFile
            )
        } else {
            executeProcess(
                file = script,
                processParameters = processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments)
            )
        }
    }
}
