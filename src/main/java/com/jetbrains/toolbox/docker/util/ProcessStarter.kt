/*
 * Configures a ProcessBuilder with the command, optional working directory, stderr merging and an
 * OS-specific user environment, then starts it on the IO dispatcher, where the blocking start call
 * belongs.
 */
package com.jetbrains.toolbox.docker.util

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.processes.ProcessRunnerEnvironment
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startProcess(
    command: List<String>,
    workingDir: Path? = null,
    additionalEnvironment: Map<String, String> = emptyMap(),
    combineStderr: Boolean = false,
): Process {
    val builder = ProcessBuilder(command)
    // A null workingDir leaves the directory unset, so the child inherits the current one.
    builder.directory(workingDir?.toFile())
    builder.redirectErrorStream(combineStderr)
    ProcessRunnerEnvironment.prepareUserEnvironment(
        builder,
        OS.type,
        additionalEnvironment
    )
    return withContext(Dispatchers.IO) {
        builder.start()
    }
}
