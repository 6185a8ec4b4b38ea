package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.canonicalizeOrNull
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.createTempDirectory
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.common.io.setExecutable
import com.jetbrains.toolbox.common.io.setReadable
import com.jetbrains.toolbox.common.io.setWritable
import com.jetbrains.toolbox.common.io.unsafeRename
import com.jetbrains.toolbox.dotDesktopFiles.DotDesktopAccessor
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Companion.cannotMoveFiles
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Companion.failedToCreateTempDirectory
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Companion.failedToRemove
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Companion.otherError
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Failed
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl.InstallationResult.Success
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.shell.ShellEnvironment

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer

import org.tinylog.kotlin.Logger

class OSIntegrationManagerLinux(
  override val fileSystem: FileSystem,
  override val commandLine: CommandLine,
  override val coroutineScope: CoroutineScope,
  override val logFile: Path,
  override val shellEnvironment: ShellEnvironment,
  private val dotDesktopAccessor: DotDesktopAccessor,
  private val updateIconCache: () -> Unit,
  private val updateMimeTypesDb: (Path) -> Unit,
  private val providedExecutable: Path? = shellEnvironment.get("APPIMAGE")?.toPath(),
  private val appDir: Path? = shellEnvironment.get("APPDIR")?.toPath()
) : OSIntegrationManagerImpl() {
  /**
   * Resolved lazily on first use; `toRealPath` follows symlinks, so this is the real binary behind
   * the running process and throws if it cannot be resolved.
   */
  override val applicationExecutable: Path by lazy {
    Logger.debug("Resolving application executable path")
    val app = java.nio.file.Path.of("/proc/self/exe").toRealPath().toOkioPath()
    Logger.debug("Application executable path resolved to $app")
    app
  }

  /**
   * Falls back to the Toolbox data location when the executable has no parent or its parent cannot
   * be canonicalized.
   */
  override val installationPath: Path by lazy {
    Logger.debug("Resolving installation path from $executable")
    applicationExecutable.parent?.let { parent -> fileSystem.canonicalizeOrNull(parent) } ?: StandardPaths.toolboxDataLocation
  }

  /**
   * When APPIMAGE is set, the image file itself is what gets copied, launched and written into
   * .desktop entries, rather than the binary found through /proc/self/exe.
   */
  private val executable = providedExecutable ?: applicationExecutable
  private val executableName = "jetbrains-toolbox"
  /**
   * AppImage mode depends only on APPDIR being set, not on APPIMAGE.
   */
  private val isAppImage = appDir != null
  // Beside `executable`, so an AppImage's icon is not written into its read-only, vanishing mount.
  val linuxToolboxIcon: Path
    get() = (executable.parent ?: installationPath).resolve("toolbox.svg")

  override fun runToolboxApp(): Boolean {
    // Returns false without launching anything when the executable has no parent directory.
    return runProduct(executable.parent ?: return false, true)
  }

  override fun install(installTarget: Path?) = if (isAppImage) installAppImage(installTarget) else installTarball(installTarget)

  /**
   * Install Toolbox App from the tarball into the bin directory and launch it from there
   */
  private fun installTarball(installTarget: Path?): InstallationResult {
    val installSource = resolveTarballInstallSource()
    val destinationPath = getBinDir(installTarget)

    val installationResult = safeInstallTarball(destinationPath, installSource)
    // Launch is attempted even after a failed install; the flag tells the launcher whether the new
    // files are in place.
    val launchToolbox: LaunchResult = safeLaunchToolboxApp(destinationPath, installationResult is Success)

    // An install failure takes precedence over the launch outcome in the returned result.
    return (installationResult as? Failed) ?: launchToolbox.toInstallationResult()
  }

  private fun resolveTarballInstallSource(): Path {
    val installSource = commandLine.installSource
    if (installSource != null) {
      // If an install source was provided, expect it to be an extracted tarball:
      // resolve its bin folder and install from there.
      val binFolder = installSource.resolve("bin")
      // For example, an install source `X` containing `X/bin` installs from `X/bin`; without that
      // folder, `X` itself is copied as the bin contents.
      return if (fileSystem.exists(binFolder)) binFolder
      // if there is no bin folder
      else {
        installSource
      }
    }

    // If there was no path provided try to install the product using its own path
    return installationPath
  }

  /**
   * Stages a replacement beside the current bin directory and swaps it in with renames. Both temp
   * directories live in the destination's parent, so the renames stay in one directory. Any
   * unexpected throwable becomes `otherError`.
   */
  private fun safeInstallTarball(destinationPath: Path, installSource: Path): InstallationResult {
    try {
      Logger.info("Installing to $destinationPath")
      val executable = destinationPath.resolve(executableName)
      // This step is inside the outer try, so any throwable it raises becomes `otherError`.
      val toolboxDataDir = destinationPath.parent ?: errorResult("$destinationPath has no parent directory")

      val nextBinDir = try {
        fileSystem.createTempDirectory(toolboxDataDir, "bin.next")
      } catch (t: Throwable) {
        return failedToCreateTempDirectory(t, toolboxDataDir, "Failed to create temporary installation directory under $toolboxDataDir")
      }
      try {
        fileSystem.copyRecursively(installSource, nextBinDir)
      } catch (t: Throwable) {
        return cannotMoveFiles(installSource, nextBinDir, t, true)
      }

      val previousBinDir = try {
        fileSystem.createTempDirectory(toolboxDataDir, "bin.prev")
      } catch (t: Throwable) {
        return failedToCreateTempDirectory(t, toolboxDataDir, "Failed to create temporary installation directory under $toolboxDataDir")
      }

      try {
        // After this rename the old build sits in `bin.prev`; from here on, a failure must restore
        // it.
        unsafeRename(destinationPath, previousBinDir)
      } catch (t: Throwable) {
        return cannotMoveFiles(destinationPath, previousBinDir, t)
      }

      try {
        unsafeRename(nextBinDir, destinationPath)
      } catch (exc: Throwable) {
        // Rollback deletes whatever partial destination exists so the previous build can be
        // renamed back. A rollback failure is only logged, and the original move error is still
        // returned.
        try {
          fileSystem.deleteRecursively(destinationPath)
          unsafeRename(previousBinDir, destinationPath)
        } catch (t: Throwable) {
          Logger.error(t, "Failed to restore previous installation: $destinationPath")
        }

        return cannotMoveFiles(nextBinDir, destinationPath, exc)
      }

      try {
        // Leftover old files only produce a warning; the install still counts as successful.
        fileSystem.deleteRecursively(previousBinDir)
      } catch (t: Throwable) {
        Logger.warn(t, "Unable to delete old build: '$previousBinDir'")
      }

      // Marks the new `jetbrains-toolbox` binary in the swapped-in directory as executable.
      fileSystem.setExecutable(executable, true)
      return Success
    } catch (t: Throwable) {
      return otherError(t)
    }
  }

  /**
   * Install Toolbox App to bin and launch it from there
   */
  private fun installAppImage(installTarget: Path?): InstallationResult {
    // Always the canonicalized default bin directory, created if missing, whatever target the
    // caller passed.
    val destinationPath = getBinDir()
    fileSystem.createDirectories(destinationPath)

    // We always install into the fixed location; the install target is ignored.
    // APPIMAGE environment property points to the file running as application.
    val updatedExecutable = destinationPath.resolve(executableName)
    if (installTarget != null) {
      Logger.error("Install target '$installTarget' is ignored. Installing into default path: '$updatedExecutable'")
    }

    val installationResult = safeInstall(updatedExecutable)

    // Even on failure the launcher is still invoked with `false`, and then the install error is
    // returned.
    if (installationResult is Failed) {
      safeLaunchToolboxApp(destinationPath, false)
      return installationResult
    }

    val addBuildTxtResult = addBuildTxt(destinationPath)
    // A failed build.txt copy both blocks the launch flag and becomes the returned result.
    val launchToolboxResult = safeLaunchToolboxApp(destinationPath, addBuildTxtResult is Success)
    return (addBuildTxtResult as? Failed) ?: launchToolboxResult.toInstallationResult()
  }

  private fun safeInstall(destinationPath: Path): InstallationResult {
    try {
      Logger.info("Installing to $destinationPath")
      // Copies to a sibling named `<destination>.1` first, for example `bin/jetbrains-toolbox.1`.
      // The existing file is only removed and replaced once the full copy exists.
      val temporaryDestination = ("$destinationPath.1").toPath()

      try {
        fileSystem.copyRecursively(executable, temporaryDestination)
      } catch (t: Throwable) {
        return cannotMoveFiles(executable, temporaryDestination, t, true)
      }

      // The old binary is deleted before the move, so a failed move leaves no executable at the
      // destination.
      if (fileSystem.exists(destinationPath)) {
        try {
          fileSystem.delete(destinationPath)
        } catch (t: Throwable) {
          return failedToRemove(t, destinationPath)
        }
      }

      try {
        fileSystem.safeAtomicMove(temporaryDestination, destinationPath)
      } catch (t: Throwable) {
        return cannotMoveFiles(temporaryDestination, destinationPath, t)
      }

      fileSystem.setExecutable(destinationPath, true)
      return Success
    } catch (t: Throwable) {
      return otherError(t)
    }
  }

  // Copies "$APPDIR/build.txt" into the destination
  private fun addBuildTxt(destinationPath: Path): InstallationResult {
    // Outside AppImage mode there is nothing to copy and the result is `Success`.
    if (appDir != null) {
      val buildFileSourcePath = appDir.resolve("build.txt")
      val buildFileTarget = destinationPath.resolve("build.txt")
      try {
        fileSystem.copy(buildFileSourcePath, buildFileTarget)
      } catch (t: Throwable) {
        return cannotMoveFiles(buildFileSourcePath, buildFileTarget, t, true)
      }
    }

    return Success
  }

  /**
   * Removes the menu entry, the icon and, when permitted, the autostart entry, then refreshes the
   * icon cache and MIME database. okio's `delete` does not fail on missing files by default.
   */
  override fun uninstall() {
    val toolboxDotDesktop = StandardPaths.applicationsLocationFile.resolve("jetbrains-toolbox.desktop")
    fileSystem.delete(toolboxDotDesktop)

    fileSystem.delete(linuxToolboxIcon)
    ensureAutorun(false)

    updateIconCache()
    updateMimeTypesDb(StandardPaths.applicationsLocationFile)
  }

  override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
    // After a failed update, no integration step is performed.
    if (commandLine.isUpdateFailed) return

    // install the application if it is AppImage and is running from outside of the bin directory
    if (!getBinDir().contains(executable) && isAppImage && !Build.isSNAPSHOT) {
      Logger.info("Application not installed, installing now")
      install(commandLine.installTarget)
      throw ExitAfterStartupTaskPerformedException("Toolbox app is installed to .local")
    }

    // The icon and menu .desktop file are written before `xdg-mime` is pointed at that desktop
    // file.
    installDesktopFile(dotDesktopAccessor)

    setProtocolHandlerToDesktopFile(shellEnvironment)

    if (isAllowedToModifyAutostartOrStartMenu()) {
      ensureAutorun(runOnStartup)
    }
  }

  /**
   * Enabling writes a .desktop file into `autostart` under the config location, with `--minimize`
   * in its Exec line. Disabling deletes that file. Both are skipped when modifying autostart is
   * not allowed.
   */
  override fun ensureAutorun(enabled: Boolean) {
    if (!isAllowedToModifyAutostartOrStartMenu()) return
    if (enabled) {
      val autostartDir = StandardPaths.configLocationFile.resolve("autostart")
      if (!fileSystem.exists(autostartDir)) {
        fileSystem.createDirectories(autostartDir)
      }

      installDesktopFileTo(dotDesktopAccessor, autostartDir, true)
      setProtocolHandlerToDesktopFile(shellEnvironment)
    } else {
      fileSystem.delete(StandardPaths.configLocationFile.resolve("autostart").resolve("jetbrains-toolbox.desktop"))
    }
  }

  /**
   * No-op: the start-menu entry is always written by `installDesktopFile` instead.
   */
  override fun ensureStartMenuShortcut(enabled: Boolean) = Unit

  /**
   * Nautilus receives the path itself, while xdg-open receives its parent directory, which is also
   * the working directory. If neither tool is found, or the path has no parent, nothing happens.
   */
  override fun unsafeOpenPath(path: Path) {
    val nautilus = shellEnvironment.findExecutable("nautilus")
    if (nautilus != null) {
      Processes.forkProcessNoWait(nautilus.toFile(), listOf(path.toString()), runAsMode = RunAsMode.RunAsUser)
    } else {
      shellEnvironment.findExecutable("xdg-open")?.let { xdgOpen ->
        val parent = path.parent ?: return
        Processes.forkProcessNoWait(xdgOpen.toFile(), listOf(parent.toString()), parent.toFile(), runAsMode = RunAsMode.RunAsUser)
      }
    }
  }

  /**
   * Runs with "/" as the working directory.
   */
  private fun tryRunSystemExecutableFromFSRoot(executable: String, vararg args: String): Boolean =
    tryRunSystemExecutable(executable, arrayOf(*args), "/".toPath())

  /**
   * Tries xdg-open, then gnome-open only on GNOME desktops, then falls back to the base
   * implementation's browser search.
   */
  override suspend fun unsafeOpenUrl(url: String) {
    val browserOpenScriptSucceded = tryRunSystemExecutableFromFSRoot("xdg-open", url)

    if (browserOpenScriptSucceded) return

    if (OS.xdgCurrentDesktop.contains("GNOME", ignoreCase = true)) {
      val gnomeBrowserOpenSucceded = tryRunSystemExecutableFromFSRoot("gnome-open", url)
      if (gnomeBrowserOpenSucceded) return
    }

    Logger.info("Failed to use desktop services to open $url, trying to find browser executable")

    super.unsafeOpenUrl(url)
  }

  override val fileManagerName: String get() {
    // Checking the file system here is blocking work, so it is rejected on the main thread.
    assertNotMainThread("java.io.File.exists()|.isFile")
    shellEnvironment.findExecutable("nautilus")?.let {
      // "Nautilus" is reported only when the found path is a regular file; anything else yields
      // the generic name.
      if (fileSystem.metadataOrNull(it)?.isRegularFile == true) {
        return "Nautilus"
      }
    }

    return "File Manager"
  }

  override fun openSystemProxySettings() {
    // Runs asynchronously in a coroutine, so the method returns before any tool is started.
    launch {
      // Unity is matched by prefix and GNOME by case-insensitive substring, so "ubuntu:GNOME"
      // takes the GNOME branch. The other desktops need an exact value, and an unset variable
      // becomes "" and logs a warning.
      val xdgVar = shellEnvironment.get("XDG_CURRENT_DESKTOP") ?: ""
      if (xdgVar.startsWith("Unity")) {
        runSystemExecutable(shellEnvironment, listOf("unity-control-center"), listOf("network"))
      } else if (xdgVar.contains("GNOME", ignoreCase = true)) {
        runSystemExecutable(shellEnvironment, listOf("gnome-control-center", "gnome-network-properties"), listOf("network"))
      } else when (xdgVar) {
        "X-Cinnamon" -> runSystemExecutable(shellEnvironment, listOf("cinnamon-settings"), listOf("network"))
        "KDE" -> runSystemExecutable(shellEnvironment, listOf("kcmshell5", "kcmshell4"), listOf("proxy"))
        "MATE" -> runSystemExecutable(shellEnvironment, listOf("mate-network-properties"))
        else -> Logger.warn("Unknown desktop environment $xdgVar")
      }
    }
  }

  /**
   * `.profile` is always included, even if absent. For bash, the first existing of `.bash_profile`
   * and `.bash_login` is added; for example, with only `.bash_login` present the result is
   * `.profile` and `.bash_login`. For zsh, `.zprofile` is added if it exists. Other or unset
   * shells get `.profile` only.
   */
  override fun profileFiles(): List<Path> {
    val shell = shellEnvironment.get("SHELL")
    when {
      shell == null -> {}
      shell.endsWith("bash") -> return listOfNotNull(
        StandardPaths.home.resolve(".profile"),
        StandardPaths.home.resolve(".bash_profile").ifExists()
        ?: StandardPaths.home.resolve(".bash_login").ifExists()
      )
      shell.endsWith("zsh") -> return listOfNotNull(
        StandardPaths.home.resolve(".profile"),
        StandardPaths.home.resolve(".zprofile").ifExists()
      )
    }

    Logger.debug("Can't find profile, unknown shell $shell")

    return listOf(
      StandardPaths.home.resolve(".profile")
    )
  }

  private fun installDesktopFile(dotDesktopAccessor: DotDesktopAccessor) {
    val toolboxIcon = linuxToolboxIcon
    val fileSystem = fileSystem

    try {
      // A read-only icon left from an earlier run is made writable so the sink below can overwrite
      // it.
      if (fileSystem.exists(toolboxIcon) && !fileSystem.isWritable(toolboxIcon)) {
        fileSystem.setWritable(toolboxIcon, true, true)
      }

      // A missing bundled resource throws here and is caught below like any other icon failure.
      val resourceStream = fileSystem::class.java.getResourceAsStream("/toolbox.svg")!!
      resourceStream.use { svgStream ->
        fileSystem.sink(toolboxIcon).buffer().use { sink ->
          sink.outputStream().use { os -> svgStream.transferTo(os) }
        }
      }

      // Permissions are set after writing, then the icon cache is refreshed.
      fileSystem.setReadable(toolboxIcon, true, false)
      fileSystem.setWritable(toolboxIcon, true, true)
      fileSystem.setExecutable(toolboxIcon, false, false)
      updateIconCache()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to install icon for desktop file")
    }

    val applicationsLocationFile = StandardPaths.applicationsLocationFile
    // The applications directory is created if needed, because the .desktop file is written into
    // it.
    if (!fileSystem.exists(applicationsLocationFile)) {
      fileSystem.createDirectories(applicationsLocationFile)
    }
    installDesktopFileTo(dotDesktopAccessor, applicationsLocationFile, false)
  }

  private fun installDesktopFileTo(dotDesktopAccessor: DotDesktopAccessor, dir: Path, minimized: Boolean) {
    val dotDesktopFile = dir.resolve("jetbrains-toolbox.desktop")
    val dotDesktopFileContent = (executable.toString() + if (minimized) " --minimize" else " %u")
    val iconFilePath = linuxToolboxIcon.toString()
    val updatedDotDesktop = mutableMapOf(
      "Icon" to iconFilePath,
      "Exec" to dotDesktopFileContent,
      "Version" to "1.0",
      "Type" to "Application",
      "Categories" to "Development",
      "Name" to "JetBrains Toolbox",
      "StartupWMClass" to "jetbrains-toolbox",
      "Terminal" to "false",
      "MimeType" to "x-scheme-handler/jetbrains;",
      "X-GNOME-Autostart-enabled" to "true"
    )

    // These keys are passed to `ensureDotDesktopFile` separately from the fixed keys above; how
    // each set is merged into an existing file is decided there.
    val customizableFields = mapOf(
      "StartupNotify" to "false",
      "X-GNOME-Autostart-Delay" to "10",
      "X-MATE-Autostart-Delay" to "10",
      "X-KDE-autostart-after" to "panel"
    )

    dotDesktopAccessor.ensureDotDesktopFile(dotDesktopFile, updatedDotDesktop, customizableFields)
    Logger.info("Installed .desktop file to $dotDesktopFile")
  }

  /**
   * A null argument selects `defaultInstallationPath`.
   */
  private fun getBinDir(forInstallation: Path? = null): Path {
    return if (forInstallation != null) {
      resolveBinDir(forInstallation)
    } else {
      Logger.debug("Installation target is not provided, falling back to standard path")
      resolveBinDir(defaultInstallationPath)
    }
  }

  /**
   * okio's `canonicalize` throws for paths that do not exist yet, so a first install uses the raw
   * path unchanged.
   */
  private fun resolveBinDir(path: Path): Path {
    return try {
      fileSystem.canonicalize(path).also {
        Logger.info("bin directory resolved to '$it'")
      }
    } catch (t: Throwable) {
      Logger.info(t, "bin directory cannot be resolved: ${t.message}")
      path
    }
  }

  companion object {
    /**
     * @return The default installation directory to be used when Toolbox app is installed.
     */
    val defaultInstallationPath: Path = StandardPaths.toolboxDataLocation.resolve("bin")

    /**
     * The 4-byte ELF magic number that every ELF file starts with.
     */
    private val ElfHeader = ByteBuffer.allocate(4)
      .put(0x7f.toByte())
      .put('E'.code.toByte())
      .put('L'.code.toByte())
      .put('F'.code.toByte())
      .array()

    // AppImage magic bytes, compared against the 4 bytes at offset 7 of the file
    private val AppImageMagic = ByteBuffer.allocate(4)
      .putInt(0x414902)
      .array()

    /**
     * Compares bytes 0–3 with the ELF magic and bytes 7–10 with `AppImageMagic`. Bytes 4–6 are
     * skipped, and a non-ELF file returns false early.
     */
    fun Path.isAppImage(): Boolean {
      FileInputStream(toFile()).use {
        val buf = ByteArray(4)
        it.read(buf, 0, 4)
        if (!ElfHeader.contentEquals(buf)) {
          return false
        }

        // Skip the next 3 header bytes
        it.skip(3)

        it.read(buf, 0, 4)
        return AppImageMagic.contentEquals(buf)
      }
    }

    /**
     * Makes `jetbrains-toolbox.desktop` the default handler for the jetbrains scheme via
     * `xdg-mime`. A missing `xdg-mime` or a process failure is only logged.
     */
    fun setProtocolHandlerToDesktopFile(shellEnvironment: ShellEnvironment) {
      Logger.info("Adding jetbrains:// protocol handler to mimeapps.list")

      try {
        val xdgMime = shellEnvironment.findExecutable("xdg-mime") ?: errorResult("Failed to find xdg-mime executable")
        Processes.executeProcessAndWait(xdgMime.toFile(), listOf("default", "jetbrains-toolbox.desktop", "x-scheme-handler/jetbrains"))
      } catch (t: Throwable) {
        Logger.error(t, "Failed to set jetbrains:// protocol handler")
      }
    }

    /**
     * Forks the first candidate found on the search path and stops there. If none is found, it
     * still tries `/usr/bin/` plus the first name. An empty list throws from `first()`.
     */
    fun runSystemExecutable(shellEnvironment: ShellEnvironment, executables: List<String>, arguments: List<String> = emptyList()) {
      for (executable in executables) {
        val path = shellEnvironment.findExecutable(executable)
        if (path != null) {
          Processes.forkProcessNoWait(path.toFile(), arguments, runAsMode = RunAsMode.RunAsUser)
          return
        }
      }

      Processes.forkProcessNoWait(File("/usr/bin/", executables.first()), arguments, null, runAsMode = RunAsMode.RunAsUser)
    }
  }
}
