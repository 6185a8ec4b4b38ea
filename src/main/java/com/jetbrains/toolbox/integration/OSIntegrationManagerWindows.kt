/*
 * Performs Windows-specific desktop integration. install copies the running application directory
 * into a timestamped "bin.new" sibling, then swaps it into the data location's bin folder with
 * retried renames, keeping the previous bin as a timestamped "bin.old" until the swap succeeds. It
 * then records version and size under the current user's Uninstall registry key and launches the
 * app from the new folder. Other methods toggle the "jetbrains" protocol handler, autorun and
 * Start Menu entries through Win32Integration, gated by isAllowedToModifyAutostartOrStartMenu. The
 * companion's appendToPath builds the user PATH value that addLocationToPath writes back to the
 * registry.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.moveRecursively
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.IOException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class OSIntegrationManagerWindows(override val fileSystem: FileSystem,
                                  override val commandLine: CommandLine,
                                  override val coroutineScope: CoroutineScope,
                                  override val logFile: Path,
                                  override val shellEnvironment: ShellEnvironment,
) : OSIntegrationManagerImpl() {

  override fun install(installTarget: Path?): InstallationResult {
    val bin = StandardPaths.toolboxDataLocation.resolve("bin")
    if (installTarget != null) {
      Logger.error("Install target '$installTarget' is ignored. Installing into default path: '$bin'")
    }
    // The launch is told whether the install succeeded, so it can choose which build to start.
    val result = safeInstall(bin)
    val launchResult = safeLaunchToolboxApp(bin, result is InstallationResult.Success)

    // A failed install takes precedence over the launch outcome; otherwise the launch result
    // decides what is returned.
    return (result as? InstallationResult.Failed) ?: launchResult.toInstallationResult()
  }

  override fun uninstall() {
    Win32Integration.removeStartMenuShortcut()
    Win32Integration.removeAutoRunEntry()
    Win32Integration.unregisterProtocolHandler("jetbrains")

    Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\jetprofile")
    Win32Integration.deleteRegKey(Win32Registry.Hive.HKCU, "Software\\JavaSoft\\Prefs\\JetBrains\\privacy_policy")
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // After a failed update nothing is registered or changed.
    if (commandLine.isUpdateFailed) return

    // The double-bang throws if no application executable path is available.
    Win32Integration.registerProtocolHandler("jetbrains", OS.getApplicationExecutable()!!)

    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureStartMenuShortcut(startMenuShortcut)
      ensureAutorun(runOnStartup)
    }
  }

  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return

    if (enabled) Win32Integration.ensureAutoRunEntry()
    else Win32Integration.removeAutoRunEntry()
  }

  override fun ensureStartMenuShortcut(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return

    if (enabled) Win32Integration.ensureStartMenuShortcut()
    else Win32Integration.removeStartMenuShortcut()
  }

  override fun unsafeOpenPath(path: Path) {
    Win32Integration.openExplorerAndSelect(path.toString())
  }

  override suspend fun unsafeOpenUrl(url: String) {
    // Quotes inside the URL become %22 so they cannot end the quoted argument. The empty "" fills
    // start's window-title slot so the URL is not taken as a title. If cmd fails, the superclass
    // lookup of a browser executable is used.
    if (tryRunSystemExecutable("cmd", arrayOf("/c", "start \"\" \"${url.replace("\"", "%22")}\""))) return
    Logger.info("Failed to use 'cmd /c start' to open $url, trying to find browser executable")
    super.unsafeOpenUrl(url)
  }

  override val fileManagerName: String
    get() = "Explorer"

  override fun openSystemProxySettings() {
    launch {
      // Kernel 10 and later open the Settings proxy page by URI; older kernels open the Internet
      // Options applet through the Control Panel executable.
      if (OS.kernelVersion >= BuildNumber("10")) {
        val protocol = "ms-settings:network-proxy"
        tryRunSystemExecutable("cmd", arrayOf("/c", "start", protocol))
      } else {
        val controlPanel = shellEnvironment.findExecutable("control")
        if (controlPanel == null) {
          Logger.warn("Can not find Control Panel executable")
          return@launch
        }
        Processes.forkProcessNoWait(controlPanel.toFile(),
          listOf("inetcpl.cpl,,4"),
          null,
          runAs = RunAsMode.RunAsUser)
      }
    }
  }

  /**
   * Any exception not handled below turns into otherError, so callers receive a result instead of
   * a throw.
   */
  private fun safeInstall(bin: Path): InstallationResult =
    runCatching {
      val source = StandardPaths.applicationDir

      Logger.info("Update: installing application from $source to $bin")
      val binNew = "$bin.new${Clock.System.now().epochSeconds}".toPath()
      val binOld = "$bin.old${Clock.System.now().epochSeconds}".toPath()

      // Deletes every sibling whose name starts with "bin.new" or "bin.old", including leftovers
      // from earlier runs; failures here are only logged.
      runCatching {
        bin.parent?.run {
          fileSystem.list(this)
            .filter { it.name.startsWith("bin.new") || it.name.startsWith("bin.old") }
            .forEach {
              fileSystem.deleteRecursively(it)
            }
        }
      }.onFailure { Logger.warn(it, "Update: unable to remove old directories") }

      // A failed copy returns before bin is touched, so the existing install stays in place.
      runCatching { fileSystem.copyRecursively(source, binNew) }.onFailure {
        return InstallationResult.cannotMoveFiles(source, binNew, it, true)
      }

      // The current bin is moved aside first so that binNew can take its name.
      if (fileSystem.exists(bin)) {
        if (!rename(bin, binOld)) {
          return InstallationResult.cannotMoveFiles(bin, binOld)
        }
      }

      // If the new folder cannot take bin's place, the old copy is moved back before the failure
      // is reported.
      if (!rename(binNew, bin)) {
        // roll back
        rename(binOld, bin)
        return InstallationResult.cannotMoveFiles(binNew, bin)
      }

      runCatching {
        Win32Integration.writeRegValue(
          Win32Registry.Hive.HKCU,
          """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Toolbox""",
          "DisplayVersion", Build.buildNumber.value
        )
        // The size is written in KiB only when positive, e.g. 2048 KiB is stored as "2048", while
        // 0 is skipped.
        val sizeKb = fileSystem.calculateSizeRecursively(bin).kibibytes.toString()
        if (sizeKb.toLong() > 0) {
          Win32Integration.writeRegValue(
            Win32Registry.Hive.HKCU,
            """SOFTWARE\Microsoft\Windows\CurrentVersion\Uninstall\Toolbox""",
            "EstimatedSize", sizeKb
          )
        }
      }.onFailure {
        // not a critical operation
        Logger.info(it)
      }

      // The install still counts as successful if the old copy cannot be deleted.
      try {
        fileSystem.deleteRecursively(binOld)
      } catch (e: Exception) {
        Logger.warn(e, "Unable to delete old build: '$binOld'")
      }

      Logger.info("Update: successfully updated $bin, restarting from it")

      InstallationResult.Success
    }.getOrElse { InstallationResult.otherError(it) }

  /**
   * With the defaults, makes up to 5 move attempts and sleeps 1 second after the first successful
   * one before returning true. If every attempt fails, it sleeps once and returns false.
   */
  private fun rename(from: Path, to: Path, attempts: Int = 5, delay: Duration = 1.seconds): Boolean {
    for (attempt in 1..attempts) {
      try {
        moveFile(from, to)
        // wait a bit after the move before going on
        Thread.sleep(delay.inWholeMilliseconds)
        return true
      } catch (t: Throwable) {
        Logger.warn(t, "Failed to move $from -> $to (attempt #$attempt)")
      }
    }
    Thread.sleep(delay.inWholeMilliseconds)
    return false
  }

  /**
   * If the atomic move throws IOException, each child of from is moved individually into to,
   * overwriting existing entries without retries.
   */
  private fun moveFile(from: Path, to: Path) {
    try {
      fileSystem.atomicMove(from, to)
    } catch (e: IOException) {
      Logger.warn("Failed to move $from -> $to atomically. Fall back to recursive move.")
      for (it in fileSystem.list(from)) {
        fileSystem.moveRecursively(it, to.resolve(it.name), overwriteExisting = true, retries = 0)
      }
    }
  }

  /**
   * A missing Path value is treated as empty. Returns true both when the entry is added and when
   * it is already present.
   */
  override fun addLocationToPath(location: Path): Boolean {
    val locationToAdd = location.toString()
    val userPath = Win32Integration.readRegValue(Win32Registry.Hive.HKCU, "Environment", "Path") ?: ""

    val newUserPath: String = appendToPath(userPath, locationToAdd) ?: run {
      Logger.debug("The `$location` location is already in the user PATH (`$userPath`)")
      return true
    }

    Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, "Environment", "Path", newUserPath)
    Logger.debug("The `$location` location is added to the user PATH (`$userPath`)")

    return true
  }

  companion object {
    /**
     * Returns null when any existing entry equals newEntry ignoring case, so "c:\A" matches
     * "C:\a". Otherwise empty entries are dropped and every entry is followed by the separator.
     * With ';', "C:\a;;C:\b" plus "C:\c" gives "C:\a;C:\b;C:\c;".
     */
    internal fun appendToPath(oldPath: String, newEntry: String): String? {
      val pathElements = oldPath.split(StandardPaths.pathSeparator)

      if (pathElements.any { it.equals(newEntry, ignoreCase = true) }) {
        return null
      }

      return (pathElements + newEntry).filter { it.isNotEmpty() }.joinToString(separator = "") {
        it + StandardPaths.pathSeparator
      }
    }
  }
}
