/*
 * Base for the platform launchers. Subclasses pick the executable and arguments in launch, then
 * call executeProcess, which passes them to the ProcessRunner either blocking or forked. A handle
 * comes back only for forked processes, and attach looks up an already running process by id.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import kotlin.jvm.optionals.getOrNull
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okio.Path

abstract class ProcessLauncher {
    abstract val processes: ProcessRunner

    /**
     * ProcessHandle.of yields an empty Optional when no process has that id, and that becomes
     * null.
     */
    fun attach(pid: Long): ProcessHandle? = ProcessHandle.of(pid).getOrNull()

    abstract fun launch(
        toolParameters: ToolParameters,
        processParameters: ProcessParameters = ProcessParameters(),
    ): ProcessHandle?

    fun executeProcess(
        file: Path,
        processParameters: ProcessParameters
    ): ProcessHandle? {
        return executeProcess(file.toFile(), processParameters)
    }

    fun executeProcess(
        file: File,
        processParameters: ProcessParameters,
        workingDir: File? = null,
    ): ProcessHandle? {

        // Without a workingDir, the executable's own directory becomes the working directory.
        val cwd = workingDir ?: File(file.parent)

        return if (processParameters.wait) {
            // Blocks for up to twenty minutes. No handle comes back on this path, so null is
            // returned.
            processes.executeProcessAndWait(
                executable = file,
                arguments = processParameters.arguments,
                currentDir = cwd,
                stdErr = processParameters.handleErr,
                stdOut = processParameters.handleOut,
                additionalEnvironment = processParameters.additionalEnvironment,
                timeout = 20.toDuration(DurationUnit.MINUTES)
            )

            null
        } else {
            // Only this path passes asAdmin to the runner.
            processes.forkProcessNoWait(
                executable = file,
                arguments = processParameters.arguments,
                currentDir = cwd,
                environment = processParameters.additionalEnvironment,
                runAs = processParameters.asAdmin,
                dataOutputHandler = processParameters.handleOut,
                errorOutputHandler = processParameters.handleErr
            )
        }
    }

}
