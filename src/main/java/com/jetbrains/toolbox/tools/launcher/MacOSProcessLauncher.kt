/*
 * Starts a macOS application from its installation directory in one of three ways, tried in order.
 * A background launch runs the executable named in the bundle's property list directly. If the
 * directory is not itself the app found under it and a command is set, that executable runs
 * directly. Otherwise /usr/bin/open starts a new instance of the directory. Every route ends in
 * the base class's executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver,
    override val processes: ProcessRunner
) : ProcessLauncher() {

    override fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters
    ): ProcessHandle? {
        val installationFolder = toolParameters.installationDirectory
        if (!fileSystem.exists(installationFolder)) {
            errorResult("Application directory not found: $installationFolder")
        }
        val command = toolParameters.command

        val toolArguments = toolParameters.arguments
        val processArguments = processParameters.arguments

        // In this branch tool arguments are passed only together with caller arguments. Tool [-x]
        // with caller [] gives no arguments, and with caller [p] gives [-x, p]. A null executable
        // path falls through to the next branches.
        if (processParameters.background) {
            val executablePath = pListHelper.resolveExecutablePath(installationFolder)

            if (executablePath != null) {
                val arguments = if (processArguments.isNotEmpty()) toolArguments + processArguments else emptyList()
                return executeProcess(executablePath.toFile(), processParameters.copy(arguments = arguments))
            }
        }

        if (fileSystem.getMacAppUnderDirectory(installationFolder) != installationFolder && command != null) {
            val executableFile = getExecutable(command, installationFolder)

            return executeProcess(executableFile, processParameters.copy(arguments = toolArguments + processArguments))
        }

        // No working directory is given, so open's own directory, /usr/bin, becomes the working
        // directory.
        return executeProcess(File("/usr/bin/open"),
            processParameters.copy(arguments = arguments(installationFolder.toFile(), processArguments, toolArguments)))
    }

    /**
     * Prefers the command if it exists, then the property-list executable, and returns the command
     * anyway when neither resolves.
     */
    private fun getExecutable(commandPath: Path, installPath: Path): File {
        val executableFile = if (fileSystem.exists(commandPath)) {
            commandPath.toFile()
        } else {
             pListHelper.resolveExecutablePath(installPath)?.toFile()
        }

        return executableFile ?: commandPath.toFile()
    }

    private fun arguments(appDirectory: File, processArguments: List<String>, toolArguments: List<String>): List<String> {
        assertNotMainThread("java.io.File.canonicalPath")
        // "open -n <app>" starts a new instance; everything after "--args" is passed to the application
        val arguments = mutableListOf("-n", appDirectory.canonicalPath)
        // Example: for a directory whose canonical path is /Applications/T.app, tool [-a] and
        // caller [p] give -n /Applications/T.app --args -a p. With no arguments at all, --args is
        // left out.
        if (processArguments.isNotEmpty() || toolArguments.isNotEmpty()) {
            arguments += "--args"
            arguments += toolArguments
            arguments += processArguments
        }

        return arguments
    }

}
