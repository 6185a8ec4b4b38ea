/*
 * Starts the freshly unpacked build as a separate installer process and then ends the current one,
 * so the new build can replace it. handle checks for a snapshot build, then collects arguments:
 * the pid to wait for, install target and source, and debug, minimize, test-mode and JVM flags. It
 * then picks the executable inside state.unpackedDirectory for the current OS, launches it through
 * processLauncher, closes a shown window and calls exitTrigger. A throwable raised on this path
 * becomes a Failed event, unless the coroutine itself was cancelled.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants
import com.jetbrains.toolbox.tbe.test.access.api.isTbeTestAccessEnabled
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.window.WindowState
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class SelfUpdateStateWorker(
    private val commandLine: CommandLine,
    private val fileSystem: FileSystem,
    private val processLauncher: ProcessLauncher,
    private val windowManager: WindowManager,
    private val os: OS.Type,
    private val exitTrigger: ExitTrigger,
    private val osIntegrationManager: OSIntegrationManager,
    private val plistResolver: PlistResolver?,
) : ChannelStateWorker<ChannelState.SelfUpdate> {
    override val state = ChannelState.SelfUpdate::class

    override suspend fun handle(state: ChannelState.SelfUpdate): ChannelEvent? {
        // A build running from sources has no installed layout to replace, so it fails at once
        // without launching anything.
        if (Build.isSNAPSHOT) {
            return ChannelEvent.Failed(notr("Cannot update the app running from sources"))
        }

        try {
            Logger.info("Upgrade: starting installed build")

            // Wait for the current process to quit before starting the installation.
            val pid = ProcessHandle.current().pid()
            // The new process waits for this pid to exit before installing, which is why
            // exitTrigger.exit must follow the launch. For example, pid 4242 gives "--install
            // --wait-for-pid 4242".
            val arguments = mutableListOf("--install", "--wait-for-pid", "$pid")

            if (os == OS.Type.Mac) {
                // --install-target points to the application directory to update.
                arguments.add("--install-target")
                arguments.add(StandardPaths.applicationDir.toString())
            }

            if (commandLine.isDebug) {
                arguments.add("--debug")
            }

            // If the current window is not focused, the new instance is asked to start minimized.
            if (!windowManager.isWindowFocused.value) {
                arguments.add("--minimize")
            }

            fun getCommand(): Path {
                val update = state.changeOptions.update

                // A command from the update build wins. Otherwise Windows uses the exe, Linux uses
                // bin/jetbrains-toolbox when a bin directory was unpacked, and other cases use
                // plain jetbrains-toolbox. The path is relative and is resolved against
                // unpackedDirectory below.
                return update?.build?.build?.command ?: if (os == OS.Type.Windows) {
                    "jetbrains-toolbox.exe".toPath()
                } else if (os == OS.Type.Linux && fileSystem.exists(state.unpackedDirectory.resolve("bin"))) {
                    "bin".toPath().resolve("jetbrains-toolbox")
                } else {
                    "jetbrains-toolbox".toPath()
                }
            }


            val command = getCommand()
            Logger.debug("Next Toolbox command: $command")
            val launchCommand = if (os == OS.Type.Mac) {
                val appBundle = fileSystem.getMacAppUnderDirectory(state.unpackedDirectory)
                // The executable is resolved from the app bundle found under the unpacked
                // directory, or from the directory itself when no bundle is found. If
                // plistResolver is null or yields null, unpackedDirectory/command is used instead.
                plistResolver?.resolveExecutablePath(appBundle ?: state.unpackedDirectory) ?: state.unpackedDirectory.resolve(command)
            } else {
                state.unpackedDirectory.resolve(command)
            }

            // Pass custom installation source and target directories when not running from an AppImage
            if (os == OS.Type.Linux && !with(OSIntegrationManagerLinux) { launchCommand.isAppImage() }) {

                Logger.debug("Toolbox distribution is not AppImage, adding custom installation source and target directories.")

                // An install target is passed only when the current install path differs from the
                // default. For example, /opt/toolbox against the default adds "--install-target
                // /opt/toolbox". The install source is always added in this branch.
                val currentLinuxInstallationPath = osIntegrationManager.installationPath
                val defaultLinuxInstallationPath = StandardPaths.applicationDir
                Logger.debug("Comparing current installation path: $currentLinuxInstallationPath to default: $defaultLinuxInstallationPath")
                if (currentLinuxInstallationPath != defaultLinuxInstallationPath) {
                    Logger.info("Toolbox installed in $currentLinuxInstallationPath (default ${StandardPaths.applicationDir}). " +
                            "Updating into $currentLinuxInstallationPath.")
                    arguments.add("--install-target")
                    arguments.add(currentLinuxInstallationPath.toString())
                }
                arguments.add("--install-source")
                arguments.add(state.unpackedDirectory.toString())
            }

            // Extra environment is passed only when test access is enabled. Each listed variable
            // that is unset maps to an empty string.
            val envVariables = if (isTbeTestAccessEnabled()) {
                val environment = System.getenv()
                (listOf("LOCALAPPDATA","APPDATA", "USERPROFILE", "HOME") + TbeTestConstants.entries.map { it.value }).associateWith { environment.getOrDefault(it, "") }
            } else {
                emptyMap()
            }
            // Test mode adds fixed flags for the update-failed, accepted-EUA-version and
            // finished-onboarding states.
            if (isTbeTestAccessEnabled()) {
                arguments.add("--update-failed")
                arguments.add("--eua-version-accepted")
                arguments.add("999")
                arguments.add("--onboarding-finished")
            }
            // Only the last --jvm-args argument of the current process is forwarded, unchanged.
            val jvmArgs = commandLine.arguments.findLast { it.startsWith("--jvm-args") }
            jvmArgs?.let { arguments.add(it) }

            Logger.info("Launching $launchCommand")
            processLauncher.executeProcess(
                launchCommand,
                ProcessParameters(arguments, additionalEnvironment = envVariables)
            )

            // A shown window is closed and given a second before the process exits; hidden or
            // minimized windows skip the delay.
            if (windowManager.windowState.value == WindowState.Shown) {
                windowManager.closeWindow()
                delay(1.seconds)
            }

            exitTrigger.exit("The updated app is starting, closing the current process")
        } catch (e: Throwable) {
            // If the coroutine was cancelled, this rethrows the cancellation, so it is not
            // reported as a failed update.
            coroutineContext.ensureActive()
            Logger.error(e, "Failed to start app for the update")
            return ChannelEvent.Failed(trl("Failed to update {{appName}}", "appName" to "Toolbox"))
        }
    }
}
