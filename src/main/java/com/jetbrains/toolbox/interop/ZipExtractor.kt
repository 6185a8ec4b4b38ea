/*
 * Extracts a zip archive into a directory by running an external tool: 7z.exe on Windows, or unzip
 * found through the shell environment elsewhere. Both paths are normalized before they are passed
 * as arguments, and the call blocks until the tool process exits.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.shell.ShellEnvironment
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

fun extractZip(shellEnv: ShellEnvironment, fileSystem: FileSystem, sourceFile: Path, targetDir: Path) {
  val normalizedSource = sourceFile.normalized().toString()
  val normalizedTarget = targetDir.normalized().toString()

  if (OS.isWindows()) {
    val sevenzip = locate7zWin32(fileSystem)
    // The 'x' command keeps directory structure, -y answers yes to every prompt, and -o takes the
    // target with no space.
    val arguments = listOf("x",
                           "-y",
                           "-o$normalizedTarget",
                           normalizedSource)
    executeProcess(sevenzip, arguments)
  }
  else {
    // unzip takes the archive first, then -d followed by the target directory.
    val arguments = listOf(normalizedSource, "-d", normalizedTarget)

    val unzip = shellEnv.findExecutable("unzip")
    if (unzip == null) {
      Logger.error("Cannot find unzip")
      throw IllegalStateException("Cannot find unzip")
    }
    executeProcess(unzip, arguments)
  }
}

private fun executeProcess(path: Path, arguments: List<String>) {
  Processes.executeProcessAndWait(path.toFile(), arguments)
}

/**
 * Search order is the application dir, then the working directory, then in snapshot builds a
 * relative deps path; error() throws IllegalStateException when none exists.
 */
private fun locate7zWin32(fileSystem: FileSystem): Path {
  val inAppDir = StandardPaths.applicationDir.resolve("7z.exe")
  if (fileSystem.exists(inAppDir)) return inAppDir

  val property = System.getProperty("user.dir")
  val inUserDir = property.toPath().resolve("7z.exe")
  if (fileSystem.exists(inUserDir)) return inUserDir

  if (Build.isSNAPSHOT) {
    // If running tests
    val forTests = "../deps/7z/7z.exe".toPath()
    if (fileSystem.exists(forTests)) return forTests
  }

  error("Failed to find 7zip executable in the package")
}
