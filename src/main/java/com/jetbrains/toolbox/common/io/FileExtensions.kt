/*
 * Resolves a relative path under a root directory and refuses any result that could escape it.
 * Paths containing ".." or "~" and absolute paths are rejected first. The combined path is then
 * made canonical and compared against the canonical root. A div operator joins a File and a child
 * path.
 */
package com.jetbrains.toolbox.common.io

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.platform.OS

import java.io.File

private val invalidSymbolsRegex = Regex("\\.\\.|~")

operator fun File.div(path: String) = File(this, path)

fun getPathUnderRootDirectory(rootDirectory: File, relativePath: String): File {
    // Getting a canonical path may touch the disk, so this check keeps it off the main thread.
    assertNotMainThread("java.io.File.canonicalPath")
    require(!invalidSymbolsRegex.containsMatchIn(relativePath)) { "Invalid symbols in path: $relativePath" }
    require(!File(relativePath).isAbsolute) { "Specified path is absolute, but expected relative path to install directory: $relativePath" }
    val finalPath = File(rootDirectory, relativePath).canonicalPath

    val rootPath = rootDirectory.canonicalPath
    // Adding the separator stops the root /opt/app from accepting /opt/application. The comparison
    // ignores case on Windows, and a path equal to the root itself is allowed.
    val rootPrefix = if (rootPath.endsWith(File.separator)) rootPath else rootPath + File.separator
    check(finalPath.startsWith(rootPrefix, ignoreCase = OS.isWindows) || finalPath.equals(rootPath, ignoreCase = OS.isWindows)) {
        "Resulting path '$finalPath' must be strictly under '${rootDirectory.path}'"
    }

    return File(finalPath)
}
