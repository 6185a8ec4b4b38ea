/*
 * Checks whether a tool is running on Linux by scanning the entries of /proc. Each numeric entry's
 * exe link is resolved to a canonical path, and the first process whose executable lies inside the
 * tool's installation directory supplies the PID. isRunning only tests that PID for null.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException

import okio.FileSystem
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class LinuxToolRunningStatusChecker(private val fileSystem: FileSystem) : ToolRunningStatusChecker {
    override fun isRunning(toolInstance: ToolInstance) =
        getRunningProcessPid(toolInstance) != null

    fun getRunningProcessPid(toolInstance: ToolInstance): Long? {
        val toolInstallationDirectory = toolInstance.channel.installationDirectory
        // listOrNull yields null when /proc cannot be listed, and then no PID is found.
        val allProcessesDirs = fileSystem.listOrNull("/proc".toPath())
        return allProcessesDirs?.firstNotNullOfOrNull { potentialProcessDir ->
            val pid = potentialProcessDir.name.toLongOrNull() ?: return@firstNotNullOfOrNull null
            try {
                // Canonicalizing follows the exe symlink to the real executable, so it can be
                // compared with the installation directory.
                val executablePath = fileSystem.canonicalize(potentialProcessDir / "exe")
                if (toolInstallationDirectory.contains(executablePath)) pid else null
            } catch (e: FileNotFoundException) {
                // the process could have already finished
                null
            } catch (e: AccessDeniedException) {
                // we have no permissions for the process 'exe'
                null
            } catch (e: Exception) {
                // Any other failure is logged and only this entry is skipped; the scan continues
                // with the next directory.
                Logger.warn(e)
                null
            }
        }
    }
}
