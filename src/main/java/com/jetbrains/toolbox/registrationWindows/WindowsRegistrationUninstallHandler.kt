/*
 * Chooses how to uninstall a tool based on its channel's Windows registration extension. Entries
 * that Toolbox manages are removed by deleting their whole Uninstall key. For foreign entries it
 * launches the recorded uninstaller command through runUninstaller, taking the command from the
 * installed-app scanner first and the extension second. Every outcome is reported as an
 * UninstallResult case.
 */
package com.jetbrains.toolbox.registrationWindows

import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class WindowsRegistrationUninstallHandler(
    private val win32Registry: Win32Registry,
    private val processRunner: ProcessRunner,
    private val installedAppScanner: WindowsInstalledAppScanner,
    private val fileSystem: FileSystem
) : ToolUninstallHandler {
    override suspend fun onUninstall(toolInstance: ToolInstance): UninstallResult {
        // A channel that configure never touched has no extension and is not handled here.
        val extension = toolInstance.channel.windowsRegistrationExtension ?: return UninstallResult.NotSupported
        if (!extension.managedByToolbox) {
            val installationDirectory = toolInstance.channel.installationDirectory

            // Prefer the uninstall string from the registry, fall back to the one stored in our extension.
            val uninstallerInfo = installedAppScanner.findApp(installationDirectory)
            // The live registry value wins over the one saved at detection, because it may have
            // changed since.
            val uninstallString = uninstallerInfo?.uninstallString ?: extension.uninstallString
            Logger.debug("UninstallString=`$uninstallString`")
            if (uninstallString != null) {
                // A quoted command line is split into the executable and its arguments
                val commandLine = when {
                    // Only a quoted string is split into arguments. An unquoted one such as
                    // uninst.exe /S is taken whole as the executable path, which then fails the
                    // exists check below.
                    uninstallString.startsWith('"') -> Win32Integration.convertStringToArgList(uninstallString)
                    else -> listOf(uninstallString)
                }

                val executable = commandLine.first().toPath()
                val arguments = commandLine.drop(1)
                val executableFileExists = fileSystem.exists(executable)
                Logger.debug("executable=`$executable`, arguments=$arguments, fileExists=${executableFileExists}")
                if (executableFileExists) {
                    return runUninstaller(executable, arguments, installationDirectory)
                }
            }
            // With no runnable uninstaller, a directory that still exists is reported as
            // UninstallerUnavailable. One that is already gone becomes NotSupported.
            return if (fileSystem.exists(installationDirectory)) {
                UninstallResult.UninstallerUnavailable
            } else {
                UninstallResult.NotSupported
            }
        } else {
            // Deletes the key together with every value that ensureRegistryEntry wrote.
            win32Registry.deleteKeyRecursively(
                Win32Registry.Hive.HKCU,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\${extension.uninstallId}"
            )
            return UninstallResult.Success
        }
    }

    private fun runUninstaller(
        executable: Path,
        arguments: List<String>,
        installationDirectory: Path
    ): UninstallResult {
        // Blocks until the process ends. Any Throwable, including a failure to start the process,
        // is logged and turned into UninstallerProcessFailure, using the class name when the
        // message is null.
        return try {
            processRunner.executeProcessAndWait(executable.toFile(), arguments)
            UninstallResult.UninstallerStarted
        } catch (t: Throwable) {
            Logger.error(t, "Failed to uninstall '${installationDirectory}'")
            UninstallResult.UninstallerProcessFailure(t.message ?: "${t::class.simpleName} with an unknown reason")
        }
    }
}
