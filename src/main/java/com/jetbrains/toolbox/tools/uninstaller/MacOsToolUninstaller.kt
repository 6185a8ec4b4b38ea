/*
 * Decides whether a macOS tool can be removed and then removes its installation directory.
 * canUninstall asks the running-status checker for a process tied to the tool and maps the answer
 * to Success, Running or Blocked. uninstall runs its checks in order: directory exists,
 * canUninstall is Success, directory is writable. Only after all three does it switch to the IO
 * dispatcher and hand the directory to removeInstallDir.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.runningStatusChecker.MacOsToolRunningStatusChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Uninstaller for MacOS tools.
 */
@VisibleForTesting
class MacOsToolUninstaller(
  internal val fileSystem: FileSystem,
  internal val internalToolsDirectory: Path,
  internal val fileUtils: FileUtils,
  private val toolRunningStatusChecker: MacOsToolRunningStatusChecker,
) : ToolUninstaller {

  override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
    // A null answer from the checker means nothing is running, so the tool can be removed right
    // away.
    val runningProcess = toolRunningStatusChecker.getRunningProcess(toolInstance)
                         ?: return UninstallResult.Success
    // A main-executable process yields Running with its pid widened to Long; any other process
    // yields Blocked with the process name.
    return if (runningProcess.isMainExecutable) {
      UninstallResult.Running(Pid(runningProcess.pid.toLong()))
    }
    else {
      UninstallResult.Blocked(runningProcess.name)
    }
  }

  override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
    val installationDirectory = toolInstance.channel.installationDirectory

    // A missing directory counts as already uninstalled, so the process lookup is skipped.
    if (!fileSystem.exists(installationDirectory)) return UninstallResult.Success
    // Any result other than Success is returned unchanged, and nothing is deleted.
    when (val canUninstall = canUninstall(toolInstance)) {
      UninstallResult.Success -> Unit
      else -> return canUninstall
    }

    if (!fileSystem.isWritable(installationDirectory)) return UninstallResult.DirectoryIsNotWritable

    return withContext(Dispatchers.IO) {
      // Both conditions must hold: the tool was installed automatically and its directory lies
      // inside internalToolsDirectory.
      if (toolInstance.channel.history.source == InstallSource.InstalledAutomatically && internalToolsDirectory.contains(installationDirectory)) {
        // automatically installed tools inside the internal directory are removed together with their parent directory
        val parentDir = installationDirectory.parent
        // The parent is removed only when it also lies inside internalToolsDirectory. backupTo is
        // not passed here, so the parent goes to a temporary path and is not backed up.
        if (parentDir != null && internalToolsDirectory.contains(parentDir)) {
          fileSystem.removeInstallDir(parentDir, fileUtils = fileUtils)
        } else {
          fileSystem.removeInstallDir(installationDirectory, backupTo, fileUtils)
        }
      } else {
        fileSystem.removeInstallDir(installationDirectory, backupTo, fileUtils)
      }
    }
  }
}
