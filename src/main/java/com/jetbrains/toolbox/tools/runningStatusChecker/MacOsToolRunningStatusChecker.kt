/*
 * Finds a running macOS process that belongs to a tool. It first locates the .app bundle under the
 * installation directory and resolves the bundle's main executable through the plist helper. It
 * then walks the native list of running applications. A process whose path equals that executable
 * wins and ends the walk. A process that is merely inside the bundle is kept as a fallback while
 * the walk goes on. isRunning only checks whether any process was found.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class MacOsToolRunningStatusChecker(private val fileSystem: FileSystem, private val plistHelper: PlistResolver, private val nativeInterop: NativeInteropMacOs = NativeInteropMacOs.INSTANCE) :
    ToolRunningStatusChecker {
    override fun isRunning(toolInstance: ToolInstance) =
        getRunningProcess(toolInstance) != null

    /**
     * isMainExecutable is true only when the process path equals the resolved executable path
     * exactly.
     */
    data class RunningProcess(val name: String, val pid: Int, val path: Path, val isMainExecutable: Boolean)

    fun getRunningProcess(toolInstance: ToolInstance): RunningProcess? {
        val toolInstallationDirectory = toolInstance.channel.installationDirectory

        /**
         * With no app bundle under the installation directory, the running applications are never
         * listed.
         */
        val applicationDir = fileSystem.getMacAppUnderDirectory(toolInstallationDirectory) ?: return null
        val applicationPath = plistHelper.resolveExecutablePath(applicationDir)

        var currentLastlyPossibleProcess: RunningProcess? = null
        /**
         * The callback returns false to stop the enumeration and true to keep going.
         */
        nativeInterop.listRunningApplications { name, pathString, pid ->
            val path = pathString!!.toPath()
            if (path == applicationPath) {
                // we found a possible process
                currentLastlyPossibleProcess = RunningProcess(name!!, pid, path, true)
                // we found a match, no need to continue
                return@listRunningApplications false
            }

            // If applicationPath is null, no exact match is possible, so the first process inside
            // the bundle ends the walk. Otherwise a later process inside the bundle replaces this
            // one.
            if (applicationDir.contains(path)) {
                currentLastlyPossibleProcess = RunningProcess(name!!, pid, path, false)
                // let's continue looking for a more relevant match
                return@listRunningApplications applicationPath != null
            }

            // let's continue looking
            true
        }

        currentLastlyPossibleProcess?.let { pid ->
            Logger.info("Detected running process ${pid.pid} '${pid.name}' with directory '${pid.path}'. Resolved application path is '$applicationPath'")
        }
        /**
         * Without an exact match, this is the last process seen inside the bundle, or null if
         * there was none.
         */
        return currentLastlyPossibleProcess
    }
}
