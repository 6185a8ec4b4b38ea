package com.jetbrains.toolbox.integration

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.info
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.FailedUpdate
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

abstract class OSIntegrationManagerImpl : OSIntegrationManager {

  protected abstract val fileSystem: FileSystem
  protected abstract val commandLine: CommandLine
  protected abstract val shellEnvironment: ShellEnvironment

  internal abstract val coroutineScope: CoroutineScope

  abstract override val logFile: Path

  override val applicationExecutable: Path by lazy { StandardPaths.applicationFile }

  override val installationPath: Path by lazy { StandardPaths.applicationDir }

  protected abstract fun install(installTarget: Path?): InstallationResult

  protected abstract fun uninstall()

  /**
   * Snapshot builds and runs after a failed update never change autostart or the Start menu.
   */
  protected fun isAllowedToModifyAutostartOrStartMenu(): Boolean =
    !Build.isSNAPSHOT && !commandLine.isUpdateFailed

  protected abstract fun ensureOSIntegration(
    autostart: Boolean,
    startMenuShortcut: Boolean
  )

  protected abstract fun ensureAutorun(autostart: Boolean)

  protected abstract fun ensureStartMenuShortcut(startMenuShortcut: Boolean)

  protected fun launch(
    block: suspend CoroutineScope.() -> Unit
  ) {
    coroutineScope.launch(block = block)
  }

  protected open suspend fun unsafeEditFile(path: Path) = unsafeOpenUrl(path.toString())

  /**
   * Errors are only logged, never propagated to the caller.
   */
  final override fun editFile(path: Path) = launch {
    try {
      unsafeEditFile(path)
    } catch (t: Throwable) {
      Logger.error(t, "Can't open '$path' in editor.")
    }
  }

  internal open suspend fun unsafeOpenUrl(url: String) {
    val browsers = listOf(
        "google-chrome",
        "firefox",
        "mozilla"
      )

    // Browsers are tried in order and the first one found and forked wins. A browser failing after
    // it starts is not detected.
    for (browser in browsers) {
      if (
        tryRunSystemExecutable(
          executable = browser,
          args = arrayOf(url),
        )
      ) {

        return
      }
    }

    Logger.error("Didn't find any executable to handle $url")
  }

  /**
   * Errors are returned rather than thrown. A null result means the URL passed validation and a
   * browser process was forked.
   */
  fun openUrl(url: String): Deferred<Throwable?> = coroutineScope.async {
    try {
      validate(url)
      unsafeOpenUrl(url)
      null // Success, no error
    } catch (ex: ValidationException) {
      Logger.error("URL $url contains illegal characters: ${ex.message}")
      ex
    } catch (t: Throwable) {
      Logger.error(t, "Can't open URL: '$url'")
      t
    }
  }

  /**
   * Validates that the URL contains only allowed characters,
   * and that it is not malformed. Besides the base format,
   * we also need to check for host errors.
   */
  @Throws(ValidationException::class)
  internal fun validate(url: String) {
    // to validate the URL we're allowing only http(s), and jetbrains app protocol
    url.takeIf {
      !it.startsWith("http://") && !it.startsWith("https://") && !it.startsWith("jetbrains://")
    }?.run {
      throw ValidationException("url started without http://, https:// or jetbrains:// prefix")
    }

    // use regex to ensure that none of the common illegal characters (e.g. space, quotes, semicolon etc) is there
    Regex("[ \"';\\t<>|^\\\\]").find(url)?.let {
      throw ValidationException("url contains characters such as spaces, quotes, semicolons or other forbidden symbols")
    }

    // Any failure here, including the require below, is rethrown as ValidationException with the
    // original as its cause.
    try {
      val theUrl = URI(url).toURL()

      // host - like "www.google.com" or "www.example.com"
      val host = theUrl.host
      require(!host.contains("&")) { "url contains '&' character in host" }
    } catch (e: Throwable) {
      throw ValidationException("Failed to validate URL: $url", e)
    }
  }

  // Custom exception for validation
  class ValidationException(message: String, cause: Throwable? = null) : Exception(message, cause)

  override fun openLogFile() = openPath(logFile)

  protected abstract fun unsafeOpenPath(path: Path)

  final override fun openPath(path: Path) = launch {
    openPathSafely(path)
  }

  private fun openPathSafely(path: Path): Boolean {
    return try {
      unsafeOpenPath(path)
      true
    } catch (t: Throwable) {
      Logger.error(t, "Can't open '$path', skipping")
      false
    }
  }

  class ExitAfterStartupTaskPerformedException(message: String) : Throwable(message)

  protected sealed interface InstallationResult {
    data object Success : InstallationResult

    data class Failed(val reason: FailedUpdate.Reason.Failed) : InstallationResult

    companion object {

      /**
       * Log the exception and create the failed result for [FailedUpdate.Reason.Failed.CannotMoveFiles].
       */
      fun cannotMoveFiles(
        sourcePath: Path,
        targetPath: Path,
        throwable: Throwable? = null,
        copy: Boolean = false
      ): Failed {
        // copy only changes the log wording. The result is always CannotMoveFiles with the target
        // path.
        val operation = if (copy) "copy" else "move"
        val message = "Update: unable to $operation files from $sourcePath to $targetPath, terminating update"
        if (throwable == null) {
          Logger.error(message)
        } else {
          Logger.error(throwable, message)
        }

        return Failed(FailedUpdate.Reason.Failed.CannotMoveFiles(targetPath.toString()))
      }

      /** Log the exception and create the failed result for [com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed.FailedToCreateTempDirectory]. */
      context(OSIntegrationManagerImpl)
      /**
       * The context receiver supplies fileSystem for the path details in the log.
       */
      fun failedToCreateTempDirectory(t: Throwable, path: Path, message: String?): Failed {
        Logger.error(t, "$message, terminating update\n  ${fileSystem.info(path)}\n")

        return Failed(FailedUpdate.Reason.Failed.FailedToCreateTempDirectory(message))
      }

      fun otherError(t: Throwable): Failed {
        Logger.error(t, "Failed to install application: ${t.message}")
        // A null exception message becomes an empty reason string.
        val message = t.message ?: ""
        return Failed(FailedUpdate.Reason.Failed.Other(message))
      }

      /** Log the exception and create the failed result for [com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed.FailedToRemoveFiles]. */
      context(OSIntegrationManagerImpl)
      fun failedToRemove(t: Throwable, path: Path): Failed {
        Logger.error(t, "Update: unable to remove existing $path, terminating update\n  ${fileSystem.info(path)}\n")

        return Failed(FailedUpdate.Reason.Failed.FailedToRemoveFiles(path.toString()))
      }

      /** Log the exception and create the failed result for [com.jetbrains.toolbox.tools.model.FailedUpdate.Reason.Failed.FailedToLaunch]. */
      context(OSIntegrationManagerImpl)
      fun failToLaunchToolbox(t: Throwable, path: Path): Failed {
        Logger.error(t, "Update: unable to start Toolbox App at path=$path, terminating update\n  ${fileSystem.info(path)}\n")

        return Failed(FailedUpdate.Reason.Failed.FailedToLaunch("Toolbox"))
      }
    }
  }

  fun performStartupTasks(
    settings: SelfSettings,
    clock: Clock,
    saveSettings: (SelfSettings) -> Unit
  ): Boolean {
    try {
      if (commandLine.isUninstallMode) {
        Logger.info("Uninstalling")
        uninstall()
        // The returned Deferred is not awaited, so uninstall returns before the browser is opened.
        openUrl("https://www.jetbrains.com/toolbox-app/uninstall/")
        return true
      }
      if (commandLine.isInstallMode) {
        Logger.debug("Installing pid: ${OS.PID}")
        // Only on Windows when a parent PID was passed, this blocks the calling thread for 5
        // seconds before touching files.
        if (commandLine.waitForPid > 0 && com.jetbrains.toolbox.common.platform.OS.isWindows) {
          Logger.info("Waiting additional 5 seconds to let OS unblock files")
          Thread.sleep(5_000L)
        }
        val installTargetPath = commandLine.installTarget
        Logger.info("Installing to '$installTargetPath'")
        // Cancellation must escape, while every other error becomes a Failed result so that it
        // gets recorded below.
        val result: InstallationResult = try {
          install(installTargetPath)
        } catch (c: CancellationException) {
          // Propagate cancellation instead of postponing the update
          throw c
        } catch (t: Throwable) {
          InstallationResult.otherError(t)
        }
        // A failed install stores failUntil = now + failedSelfUpdatePostponeDuration for this
        // build number. The method still returns true.
        if (result is InstallationResult.Failed) {
          val instant = clock.now()
            .plus(settings.internal.failedSelfUpdatePostponeDuration)
          Logger.warn("Postponing the Toolbox App update till $instant due to ${result.reason}")
          saveSettings(
            settings.copy(
              update = settings.update.copy(
                filter = settings.update.filter.copy(
                  failedUpdate = FailedUpdate(
                    buildNumber = Build.buildNumber,
                    shouldPostponeUntil = instant,
                    reason = result.reason
                  )
                )
              )
            )
          )
        }
        Logger.info("Returning true, pid: ${OS.PID}")

        return true
      }
      // This exception from ensureOSIntegration ends startup with true instead of falling through
      // to the isIntegrateIntoSystem check.
      try {
        ensureOSIntegration(settings.autostart, settings.startMenuShortcut)
      } catch (e: ExitAfterStartupTaskPerformedException) {
        Logger.info(e.message)
        return true
      }
      if (!commandLine.isIntegrateIntoSystem) {
        return false
      } else {
        return true
      }
    } finally {
      Logger.info("performStartupTasks finished")
      Logger.debug("osIntegrationManager started from: ${OS.PID}")
    }
  }

  fun onSettingsChange(settingsManager: SettingsManager) {
    if (!isAllowedToModifyAutostartOrStartMenu()) {
      return
    }
    val settings = settingsManager.settings.value
    ensureAutorun(settings.autostart)
    ensureStartMenuShortcut(settings.startMenuShortcut)
  }

  override fun runToolboxApp(): Boolean {
    // Without a parent directory nothing is launched and false is returned.
    val path = applicationExecutable.parent ?: return false

    return runProduct(path, true)
  }

  protected sealed interface LaunchResult {

    data object Success : LaunchResult
    data class Failed(val t: Throwable, val path: Path) : LaunchResult

    context(OSIntegrationManagerImpl)
    fun toInstallationResult(): InstallationResult = when (this) {
      is Failed -> InstallationResult.failToLaunchToolbox(t, path)
      Success -> InstallationResult.Success
    }
  }

  /**
   * Launch errors are returned as Failed, not thrown.
   */
  protected fun safeLaunchToolboxApp(bin: Path, isUpdated: Boolean): LaunchResult {
    val executableName = applicationExecutable.name
    // The new executable is looked up in bin under the current executable's file name.
    val exeFromBin = bin.resolve(executableName)
    Logger.info("Launching $exeFromBin")

    val args = getArgumentsForUpdatedToolbox(isUpdated)
    return try {
      Processes.forkProcessNoWait(exeFromBin.toFile(), args, bin, emptyMap(), RunAsMode.RunAsUser)
      Logger.info("successfully started $exeFromBin")
      LaunchResult.Success
    } catch (e: Exception) {
      LaunchResult.Failed(e, exeFromBin)
    }
  }

  /**
   * Calls [executable] directly with no internal knowledge of the Operating System - we can
   * run the wrong App as the user could have registered another application to be the default.
   * @param executable the executable to call
   * @param args any arguments to pass to the subprocess
   * @param workingDir the working directory for the new subprocess
   * @return true if the App was run successfully, false if not
   */
  protected fun tryRunSystemExecutable(
    executable: String,
    args: Array<String>,
    workingDir: Path = applicationExecutable.parent ?: StandardPaths.applicationDir
  ): Boolean = try {
    // An executable not found in the shell environment gives false without forking.
    val path = shellEnvironment.findExecutable(executable)
    if (path == null) {
      Logger.error("Cannot find system executable for '$executable'")
      false
    } else {
      Processes.forkProcessNoWait(path.toFile(), args.toList(), workingDir)

      true
    }
  } catch (t: Throwable) {
    Logger.error(t, "Unable to run system executable for '$executable'")
    false
  }

  protected fun runProduct(
    bin: Path, isUpdated: Boolean
  ): Boolean {
    val result = safeLaunchToolboxApp(bin, isUpdated)

    return when (result) {
      is LaunchResult.Failed -> {
        errorResult("startup failed: ${result.t.message}", result.t)
      }
      LaunchResult.Success -> true
    }
  }

  /**
   * For isUpdated=true with minimize set, this gives ["--wait-for-pid", <this PID>,
   * "--update-successful", "--minimize"]. --debug is dropped whenever --trace is present.
   */
  protected fun getArgumentsForUpdatedToolbox(isUpdated: Boolean): List<String> {
    return listOfNotNull(
      "--wait-for-pid",
      OS.PID.toString(),
      if (isUpdated) "--update-successful" else "--update-failed",
      "--minimize".takeIf { commandLine.isMinimize },
      "--trace".takeIf { commandLine.isTrace },
      "--debug".takeIf { commandLine.isDebug && !commandLine.isTrace }
    )
  }

  companion object {

    /**
     * Returns the Path escaped for special shell characters,
     * or null if the Path contains a colon
     * (since those can be used to split multi-path 'PATH' variables).
     */
    internal val Path.escapedOrNull: String?
      get() {
        val path = toString()
        // Returning null here makes addLocationToPath return false.
        if (":" in path) return null
        // Backslashes are doubled first, so the backslashes added by the later replacements are
        // not doubled again. For example, a$b becomes a\$b.
        return path
          .replace("\\", "\\\\")
          .replace("$", "\\$")
          .replace("\"", "\\\"")
          .replace("`", "\\`")
      }
  }

  /** Files where the 'PATH' updates need to be written. */
  protected open fun profileFiles(): List<Path> = emptyList()

  /** This path if it exists, `null` otherwise. */
  protected fun Path.ifExists(): Path? = takeIf { fileSystem.exists(it) }

  override fun addLocationToPath(location: Path): Boolean {
    // A location containing ':' is rejected before any file is touched.
    val escaped = location.escapedOrNull ?: return false
    // "\$PATH" stays literal so the shell expands it when the profile runs. The escaped location
    // sits inside the double quotes.
    val lineToAdd = "export PATH=\"\$PATH:$escaped\""
    // Whether we have updated at least one "profile" file.
    var atLeastOneProfileUpdated = false
    for (file in profileFiles()) {
      // A missing profile file starts from empty contents and is created by the sink below.
      val contents = if (fileSystem.exists(file)) {
        if (!fileSystem.isWritable(file)) {
          Logger.debug("The profile file $file is not writable, skipping")
          continue
        }
        // A null from metadataOrNull also counts as not a regular file and is skipped.
        if (fileSystem.metadataOrNull(file)?.isRegularFile != true) {
          Logger.debug("The profile file $file is not regular file, skipping")
          continue
        }
        if (Files.isSymbolicLink(file.toNioPath())) {
          Logger.warn("The profile file $file is a symbolic link, skipping")
          continue
        }
        try {
          fileSystem.source(file).buffer().use { it.readUtf8() }.also { contents ->
            // Already added?
            if (lineToAdd in contents.lineSequence()) {
              // Returns from the whole method, not just this file, so the remaining profile files
              // are not checked or written.
              return true
            }
          }
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read from $file")
          continue
        }.also {
          // The original is moved aside only after its text is in memory. If the move fails, the
          // file is skipped untouched. Otherwise it is rewritten from that text.
          val backupFile = "$file.bak".toPath()
          try {
            fileSystem.atomicMove(file, backupFile)
          } catch (e: Exception) {
            Logger.debug(e, "Couldn't back up $file to $backupFile")
            continue
          }
        }
      } else ""

      Logger.info("Adding '$location' to PATH in $file")
      try {
        file
          .let { fileSystem.sink(it) }
          .buffer()
          .use { it.writeUtf8(updateContents(contents, lineToAdd)) }
      } catch (e: IOException) {
        Logger.debug(e, "Couldn't write to $file")
      }
      // Even if there was an error writing to the 'file',
      // this most likely shouldn't prevent us from trying to update the other 'files'.
      atLeastOneProfileUpdated = true
    }
    return atLeastOneProfileUpdated
  }

  private fun updateContents(
    contents: String,
    lineToAdd: String
  ): String {
    return contents.lines().let { lines ->
      val markerLineIdx = lines.indexOfFirst { it == MARKER_LINE }
      // The range excludes -1 (no marker) and needs at least one line after the marker. A file
      // ending "marker\nexport PATH=...\n\n" splits to [marker, export, "", ""], so lastIndex is
      // 3, the range is 0..<3 and index 0 qualifies. Without a trailing newline, [marker, export]
      // gives the range 0..<1, so index 0 still qualifies.
      if (markerLineIdx in 0..<lines.lastIndex) {
        // There is a marker line with a following 'export PATH="..."' line.
        // Replace that following line with the new 'export PATH="..."' line (that adds the updated path).
        val exportLine = lines[markerLineIdx + 1]
        if (exportLine.startsWith("export PATH=")) {
          // Replaces every occurrence of the exact marker-plus-export pair, so only the line after
          // the marker changes and the rest of the file is kept.
          return contents.replace("$MARKER_LINE\n$exportLine", "$MARKER_LINE\n$lineToAdd")
        }
      }
      // Append to the end.
      "$contents\n\n$MARKER_LINE\n$lineToAdd\n\n"
    }
  }
}

private const val MARKER_LINE = "# Added by Toolbox App"
