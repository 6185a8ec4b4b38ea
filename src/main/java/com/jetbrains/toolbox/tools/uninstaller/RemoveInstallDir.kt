/*
 * Removes an installation directory by moving it away and deleting it in place if the move fails.
 * Both failure paths return Blocked with the exception's class name and message.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.tools.UninstallResult
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import java.io.IOException

fun FileSystem.removeInstallDir(installDir: Path, backupTo: Path? = null, fileUtils: FileUtils): UninstallResult {
  // Without backupTo, the directory is moved to a fresh temporary path named after it, and that
  // path is deleted later.
  val targetPath = backupTo ?: fileUtils.newTempPath(installDir.name)
  val backupOnly = backupTo != null
  val errorMessage = if (!backupOnly) "Can't remove directory '$installDir'" else "Can't backup '$installDir' to '$backupTo'"
  val result = try {
    targetPath.parent?.let { createDirectories(it) }
    // Clears anything already at the target so that atomicMove does not collide with it.
    deleteRecursively(targetPath)
    atomicMove(installDir, targetPath)
    UninstallResult.Success
  }
  catch (e: IOException) {
    // A failed move, such as one across file systems, falls back to deleting in place.
    Logger.info(e, "Cannot move '$installDir' to '$targetPath', trying to delete it in-place now...")
    try {
      // keep a copy at the backup location before deleting the original
      if (backupOnly) copyRecursively(installDir, targetPath)
      deleteRecursively(installDir)
      UninstallResult.Success
    }
    catch (e: IOException) {
      Logger.error("$errorMessage: ${e.message}")
      UninstallResult.Blocked(e::class.simpleName + ": ${e.message} (deleting '$installDir' in-place failed)"
      )
    }
  }
  catch (e: Exception) {
    // Non-IO exceptions skip the in-place fallback.
    Logger.error(e, errorMessage)
    UninstallResult.Blocked(e::class.simpleName + ": ${e.message} (deleting '$installDir' failed)")
  }
  // The temporary path is handed to asyncDelete even when the move failed. In backup mode the
  // target is kept.
  if (!backupOnly) {
    fileUtils.asyncDelete(targetPath)
  }
  return result
}
