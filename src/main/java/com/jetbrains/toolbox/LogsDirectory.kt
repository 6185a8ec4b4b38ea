/*
 * Resolves the log directory, letting a system property override the platform default, and wraps
 * Windows known-folder lookup so that failures yield null instead of throwing.
 */
@file:JvmName("StandardPathsKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.sun.jna.platform.win32.Guid
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception

import okio.Path
import okio.Path.Companion.toPath

/**
 * Recomputed on every read, so a property set later still takes effect.
 */
@get:JvmName("logsDirectoryPath")
val logsDirectory: Path get() = getLogsDirectory()

fun getLogsDirectory(): Path {
  System.getProperty("toolbox.log.path")?.let { return it.toPath() }
  return if (OS.isMac()) {
    StandardPaths.home / "Library" / "Logs" / "JetBrains" / StandardPaths.toolboxDirName
  }
  else {
    StandardPaths.toolboxDataLocation / "logs"
  }
}

internal fun getKnownFolderPathOrNull(knownFolderId: Guid.GUID): String? {
  return try {
    Shell32Util.getKnownFolderPath(knownFolderId)
  }
  catch (e: Win32Exception) {
    null
  }
}
