/*
 * Uninstalls a tool on Linux after two checks. The channel's installation directory must be
 * writable, and no process may be running from it, as reported by the Linux status checker.
 * uninstall returns a failed check's result unchanged. Only on Success does it remove the
 * installation directory on the IO dispatcher, passing along backupTo, which may be null.
 */
package com.jetbrains.toolbox.tools.uninstaller

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.canOverwriteInstallationDirectory
import com.jetbrains.toolbox.tools.runningStatusChecker.LinuxToolRunningStatusChecker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class LinuxToolUninstaller(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val toolRunningStatusChecker: LinuxToolRunningStatusChecker) : ToolUninstaller {
    override suspend fun uninstall(toolInstance: ToolInstance, backupTo: Path?): UninstallResult {
        val canUninstall = canUninstall(toolInstance)
        // A non-writable directory or a running process stops the uninstall before any file is
        // touched.
        if (canUninstall != UninstallResult.Success) return canUninstall

        val installationDir = toolInstance.channel.installationDirectory
        // Removing the directory is blocking file work, so it runs on the IO dispatcher rather
        // than the caller's context.
        return withContext(Dispatchers.IO) {
            fileSystem.removeInstallDir(installationDir, backupTo, fileUtils)
        }
    }

    override suspend fun canUninstall(toolInstance: ToolInstance): UninstallResult {
        // Writability is checked first, so a non-writable directory is reported even while the
        // tool is running.
        if (!toolInstance.channel.canOverwriteInstallationDirectory(fileSystem)) {
            return UninstallResult.DirectoryIsNotWritable
        }

        val toolInstallationDirectory = toolInstance.channel.installationDirectory
        val nativeProcessPid = toolRunningStatusChecker.getRunningProcessPid(toolInstance)
        return if (nativeProcessPid != null) {
            Logger.info("Detected running process $nativeProcessPid with directory '$toolInstallationDirectory'")
            // The raw Long PID is wrapped in Pid, so the caller knows which process blocks the
            // uninstall.
            UninstallResult.Running(Pid(nativeProcessPid))
        } else UninstallResult.Success

    }
}
