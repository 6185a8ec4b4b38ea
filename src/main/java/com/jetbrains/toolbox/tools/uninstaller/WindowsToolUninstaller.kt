/*
 * Decides whether a Windows tool can be removed and then removes its installation directory.
 * canUninstall first asks the status checker for running processes; any match yields Running.
 * Otherwise it probes for locks by moving the directory onto itself. If that probe fails, it sorts
 * the failure into three cases: the directory is missing, it cannot be overwritten, or it is in
 * use. uninstall proceeds only on Success, running removeInstallDir on the IO dispatcher with the
 * caller's backupTo.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.WindowsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Uninstaller for Windows tools.
 * Running processes are looked up through the status checker; whether the directory is still in use
 * is detected by moving the directory onto itself.
 */
@VisibleForTesting
class WindowsToolUninstaller(
  private val toolRunningStatusChecker: WindowsToolRunningStatusChecker,
  private val fileSystem: FileSystem,
  private val fileUtils: FileUtils
) : ToolUninstaller {
  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    val channel = toolInstance.channel
    val installationDirectory = channel.installationDirectory
    // Each entry is a (pid, path) pair, as the destructuring in the log line shows.
    val processList = toolRunningStatusChecker.getRunningProcesses(toolInstance)
    if (processList.isNotEmpty()) {
      Logger.info("Detected running process(es) ${processList.joinToString { (pid, path) -> "$pid '$path'" }} with directory '$installationDirectory'")
      // With several processes, only the first pid is reported, although all of them are logged.
      return UninstallResult.Running(processList.first().first)
    }
    try {
      // On Windows, moving a directory onto itself fails while some process holds it.
      fileSystem.atomicMove(installationDirectory, installationDirectory)
      Logger.info("Succeeded to move '$installationDirectory' to itself: for Windows, it means that the directory isn't in use by any process")
      return UninstallResult.Success
    }
    catch (exception: Exception) {
      // The exception itself is not inspected; the cause is inferred from the directory's state
      // after the failed move.
      if (!fileSystem.exists(installationDirectory)) {
        // The directory not existing is not the directory in use, at least.
        Logger.info("'$installationDirectory' has already been removed")
        return UninstallResult.Success
      }

      // This is checked before concluding the directory is in use, so a permission problem is
      // reported as DirectoryIsNotWritable rather than Blocked.
      if (!channel.canOverwriteInstallationDirectory(fileSystem)) {
        Logger.info("Couldn't uninstall '$installationDirectory' because the parent directory '${installationDirectory.parent}' is not writable.")
        return UninstallResult.DirectoryIsNotWritable
      }

      Logger.info(exception,
        "Failed to move '$installationDirectory' to itself: " +
          "for Windows, it means that the directory is in use by some process"
      )
      return UninstallResult.Blocked("another process uses the tool directory '$installationDirectory'")
    }
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    // Any result other than Success, including Running, Blocked and DirectoryIsNotWritable, is
    // returned without touching the disk.
    return when (val result = canUninstall(toolInstance)) {
      UninstallResult.Success -> withContext(Dispatchers.IO) {
        fileSystem.removeInstallDir(toolInstance.channel.installationDirectory, backupTo, fileUtils)
      }

      else -> result
    }
  }
}
