/*
 * Implements OS integration for macOS. To install an update, it moves the existing target into a
 * temporary directory, copies the running application bundle over it and relaunches. It also
 * registers a protocol handler helper app, writes or removes a LaunchAgents plist for autostart,
 * and opens paths, files, URLs and proxy settings through system executables. install runs
 * safeInstall first and then always tries to launch the executable inside the target, so a failed
 * installation still leads to a launch attempt with different arguments. Autorun changes are gated
 * on isAllowedToModifyAutostartOrStartMenu.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.getLogsDirectory
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.getTempDirectory
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class OSIntegrationManagerMac(override val fileSystem: FileSystem,
                              override val commandLine: CommandLine,
                              override val coroutineScope: CoroutineScope,
                              override val logFile: Path,
                              override val shellEnvironment: ShellEnvironment,
                              private val processRunner: ProcessRunner) : OSIntegrationManagerImpl() {
  /**
   * Bundle directory of the running application; safeInstall copies it into the install target,
   * and the helper app path is resolved under it.
   */
  private val ourPath = StandardPaths.applicationDir

  /**
   * Runs the install steps in order and turns a failure in each of the first three into its own
   * InstallationResult; failures after the copy are only logged, so Success means the copy
   * finished.
   */
  private fun safeInstall(installTarget: Path): InstallationResult {
    try {
      Logger.debug("Moving new version from $ourPath to $installTarget, pid: ${OS.PID}")

      //ensure installTarget exists
      try {
        // Creating the directory and writing then deleting a probe file checks that the target is
        // writable before any existing files are moved.
        fileSystem.createDirectories(installTarget)
        val testFile = installTarget / ".testFile"
        try {
          fileSystem.write(testFile, mustCreate = false) {
            writeUtf8("test")
          }
        }
        finally {
          fileSystem.delete(testFile)
        }
      }
      catch (t: Throwable) {
        return InstallationResult.failedToCreateTempDirectory(t, installTarget, "Unable to create file in $installTarget")
      }

      val tempDirectory = fileSystem.getTempDirectory(StandardPaths.toolboxCacheLocation / "temp", "toolbox-app")

      try {
        // The current contents of installTarget go into the temp directory first, so the copy
        // below does not mix with the old files.
        fileSystem.safeAtomicMove(installTarget, tempDirectory, true)
      }
      catch (t: Throwable) {
        return InstallationResult.cannotMoveFiles(installTarget, tempDirectory, t)
      }

      try {
        fileSystem.copyRecursively(ourPath, installTarget)
      }
      catch (t: Throwable) {
        return InstallationResult.cannotMoveFiles(ourPath, installTarget, t, true)
      }

      try {
        // Removing the moved-aside old files is best effort; a leftover temp directory does not
        // fail the install.
        fileSystem.deleteRecursively(tempDirectory)
      }
      catch (t: Throwable) {
        Logger.warn(t, "Unable to delete $tempDirectory")
      }

      try {
        // Grants group write on everything installed, recursively, with chmod's own error messages
        // suppressed by -f; a failure is only logged.
        processRunner.executeProcessAndWait(File("/bin/chmod"), listOf("-fR", "g+w", "$installTarget"))
      }
      catch (t: Throwable) {
        Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
      }

      try {
        // Falls back to /usr/bin/touch when the shell environment cannot find it; touching updates
        // the bundle's modification time, and the process is not waited for.
        val touch = shellEnvironment.findExecutable("touch") ?: "/usr/bin/touch".toPath()
        processRunner.forkProcessNoWait(touch, listOf("$installTarget"))
      }
      catch (t: Throwable) {
        Logger.error("Failed to touch application folder: ${t.message}")
      }
      return InstallationResult.Success
    }
    catch (t: Throwable) {
      return InstallationResult.otherError(t)
    }
  }

  override fun install(installTarget: Path?): InstallationResult {
    // checkNotNull throws IllegalStateException when no target is given, so a null target never
    // reaches safeInstall.
    checkNotNull(installTarget) {
      "Install target should be specified"
    }

    val result = safeInstall(installTarget)
    // The executable inside the bundle is launched whether or not installation succeeded; only the
    // arguments reflect the outcome.
    val toStart = installTarget / "Contents" / "MacOS" / "jetbrains-toolbox"
    val arguments = getArgumentsForUpdatedToolbox(result is InstallationResult.Success)
    try {
      Logger.debug("Command line: $commandLine, pid: ${OS.PID}, targetDir = $installTarget")
      processRunner.forkProcessNoWait(toStart, arguments)
    }
    catch (t: Throwable) {
        // An installation failure is kept in preference to the launch error; otherwise the launch
        // error is returned.
        return when (result) {
          is InstallationResult.Failed -> result
          else -> InstallationResult.failToLaunchToolbox(t, toStart)
        }
    }
    return result
  }

  override fun uninstall() {
    // Uninstalling only removes the autostart plist; nothing else is undone here.
    ensureAutorun(false)
  }

  /**
   * Returns true as soon as open is forked, without waiting to see whether registration worked;
   * the caller ignores the value.
   */
  private fun ensureProtocolHandlerAppIsRegistered(): Boolean {
    var result = false
    try {
      val helperAppPath = ourPath.resolve("Contents").resolve("Helpers").resolve("JetBrains Toolbox.app")
      processRunner.forkProcessNoWait(File("/usr/bin/open"), listOf("-a", "$helperAppPath", "--args", "--register"))
      result = true
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to register helper app")
    }
    return result
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // After a failed update no integration is touched, not even the protocol handler.
    if (commandLine.isUpdateFailed) {
      return
    }
    ensureProtocolHandlerAppIsRegistered()
    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    // Without permission the plist is neither written nor removed.
    if (!isAllowedToModifyAutostartOrStartMenu()) {
      return
    }
    
    // mkdirs, writeText and delete below are blocking file I/O and must not run on the main
    // thread.
    assertNotMainThread("java.io.File.delete()|mkdirs()")

    val javaFile = (StandardPaths.home / "Library" / "LaunchAgents").toFile()
    val javaPlist = javaFile / "com.jetbrains.toolbox.plist"

    try {
      // Enabling rewrites the plist every time, so the program path and log locations follow the
      // current StandardPaths; RunAtLoad makes launchd start it with --minimize when the agent
      // loads.
      if (enabled) {
        javaFile.mkdirs()
        Logger.info("Registering autorun via $javaPlist")
        val text = """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.applicationFile}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${getLogsDirectory() / "launchd-stdout.log"}</string>
    <key>StandardErrorPath</key>
    <string>${getLogsDirectory() / "launchd-stderr.log"}</string>
  </dict>
</plist>"""
        javaPlist.writeText(text)
      } else {
        Logger.info("Removing autorun via $javaPlist")
        // File.delete returns false instead of throwing when the plist is absent, so disabling
        // twice is harmless.
        javaPlist.delete()
      }
    }
    catch (t: Throwable) {
      // The extra state helps tell a permission problem from a missing directory or file.
      Logger.error(t, "Failed to modify autorun plist")
      Logger.warn("Autorun plist path: $javaPlist")
      Logger.warn("Autorun plist exists: ${javaPlist.exists()}")
      Logger.warn("Autorun plist permissions: canRead=${javaPlist.canRead()}, canWrite=${javaPlist.canWrite()}, canExecute=${javaPlist.canExecute()}")
    }
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    // since there is no start menu on macos
  }

  override fun unsafeOpenPath(path: Path) {
    // -R reveals the item in Finder instead of opening it.
    tryRunSystemExecutable("open", arrayOf( "-R", path.toString()))
  }

  override suspend fun unsafeEditFile(path: Path) {
    // -t opens the file with the default text editor.
    tryRunSystemExecutable("open", arrayOf("-t", path.toString()))
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // Only when open fails does the base class search for a browser executable.
    if (tryRunSystemExecutable("open", arrayOf(url))) return

    Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  override val fileManagerName: String get() {
    return "Finder"
  }

  override fun openSystemProxySettings() {
    // Runs through launch so the caller does not wait for the settings to open.
    launch {
      // From kernel version 13.0 a settings URL opens the proxies page; older systems run an
      // AppleScript that reveals the Proxies anchor of the network preference pane.
      if (OS.kernelVersion >= BuildNumber("13.0")) {
        tryRunSystemExecutable("open", arrayOf("x-apple.systempreferences:com.apple.Network-Settings.extension?Proxies"))
      }
      else {
        processRunner.forkProcessNoWait(File("/usr/bin/osascript"), listOf(
          "-e",
          "tell application \"System Preferences\"\n" +
          "activate\n" +
          "reveal anchor \"Proxies\" of pane id \"com.apple.preference.network\"\n" +
          "end tell"
        ))
      }
    }
  }

  /**
   * Picks the login profile from SHELL. For bash it uses the first of .bash_profile and
   * .bash_login that exists, else .profile even if missing. For zsh it uses .zprofile even if
   * missing, and for any other or unset shell it uses .profile. Example: SHELL=/bin/bash with only
   * ~/.bash_login present gives [~/.bash_login].
   */
  override fun profileFiles(): List<Path> {
    val shell = shellEnvironment.get("SHELL")
    if (shell != null) {
      // endsWith matches any path ending in bash, such as /usr/local/bin/bash.
      if (shell.endsWith("bash")) {
        var bash_profile = (StandardPaths.home / ".bash_profile").ifExists()
        if (bash_profile == null) {
          bash_profile = (StandardPaths.home / ".bash_login").ifExists()
          if (bash_profile == null) {
            bash_profile = StandardPaths.home / ".profile"
          }
        }
        return listOf(bash_profile)
      }
      else if (shell.endsWith("zsh")) {
        return listOf(StandardPaths.home / ".zprofile")
      }
    }
    Logger.debug("Can't find profile, unknown shell $shell")
    return listOf(StandardPaths.home / ".profile")
  }
}
