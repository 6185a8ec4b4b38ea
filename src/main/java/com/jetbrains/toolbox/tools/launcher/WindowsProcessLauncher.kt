/*
 * Starts a tool on Windows from its explicit command. When no command is set, it uses the single
 * .exe found directly in the installation directory. In both cases it passes the file and the
 * merged arguments to executeProcess.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger
import java.io.File

@VisibleForTesting
internal class WindowsProcessLauncher(private val fileSystem: FileSystem, override val processes: ProcessRunner) : ProcessLauncher() {
  override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
    // Resolving the canonical path touches the file system, so this must not run on the main
    // thread.
    assertNotMainThread("java.io.File.canonicalPath")
    val cliPath = toolParameters.command
    if (cliPath != null) {
      val javaPath = File(cliPath.toFile().canonicalPath)
      // Tool arguments come first, then caller arguments: ["-a"] plus ["x.txt"] gives ["-a",
      // "x.txt"].
      return executeProcess(javaPath, processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
    }
    val toolDir = toolParameters.installationDirectory
    if (!fileSystem.exists(toolDir)) {
      errorResult("Application directory not found: $toolDir")
    }

    // Only direct children whose names end in .exe count; subdirectories are not searched.
    val candidates = fileSystem.list(toolDir).filter { it.toFile().name.endsWith(".exe") }
    if (candidates.size != 1) {
      val message = "Too many .exe files: ${candidates.joinToString(", ")}"
      Logger.debug(message)
      errorResult(message)
    }

    val path = candidates.first()
    Logger.debug("Found executable: $path")
    return executeProcess(path.toFile(), processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments))
  }
}
