package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.resharper.hive.HiveManager
import com.jetbrains.toolbox.resharper.model.ReSharperTool
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class ReSharperInstallerImpl(private val hiveManager: HiveManager,
                                  private val activeBuildStorage: ActiveBuildStorage,
                                  private val processLauncher: ProcessLauncher) : ReSharperInstaller {
  /**
   * Second-resolution timestamp for log file names, so two launches within the same second share
   * one log file name.
   */
  private val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

  override suspend fun install(reSharperTool: ReSharperTool) {
    val anyVersionActivated = activeBuildStorage.getActiveBuild(reSharperTool.extension)

    val process: List<String>

    // A null entry and an empty BuildNumber both mean nothing is active, because uninstall stores
    // an empty BuildNumber rather than removing the entry.
    if (anyVersionActivated == null || anyVersionActivated.value.isEmpty()) {
      Logger.info("ReSharperInstaller: no activated builds in this channel, calling installer for the first time")
      process = reSharperTool.installerArgs
        .firstInstallArgs
    } else {
      Logger.info("ReSharperInstaller: current activated build is $anyVersionActivated")
      Logger.info("ReSharperInstaller: requested to activate build ${reSharperTool.build}")

      // Reinstalling the already active build launches nothing and leaves storage unchanged.
      if (anyVersionActivated == reSharperTool.build) {
        Logger.info("ReSharperInstaller: requested to activate the same build as already activated, no actions taken")
        return
      }

      process = reSharperTool.installerArgs
        .subsequentInstallArgs
    }

    // The build is recorded only after the installer launches, so a failed run leaves the
    // previous state in place.
    launchInstaller(reSharperTool, process)
    activeBuildStorage.setActiveBuild(reSharperTool.extension, reSharperTool.build)
  }

  override suspend fun uninstall(reSharperTool: ReSharperTool) {
    // A missing entry is treated like the empty BuildNumber that a previous uninstall stores.
    val anyVersionActivated = activeBuildStorage.getActiveBuild(reSharperTool.extension) ?: BuildNumber("")
    if (anyVersionActivated.value.isEmpty()) {
      Logger.info("ReSharperInstaller: no ReSharper versions registered in the system before, no actions taken")
      return
    }

    Logger.info("ReSharperInstaller: current activated build is $anyVersionActivated")
    Logger.info("ReSharperInstaller: requested to deactivate build ${reSharperTool.build}")

    // Only the active build can be uninstalled; a request for any other build is ignored.
    if (anyVersionActivated != reSharperTool.build) {
      Logger.info("ReSharperInstaller: requested to deactivate a different build, no actions taken")
      return
    }

    val process = reSharperTool.installerArgs.uninstallArgs
    launchInstaller(reSharperTool, process)
    // Clearing the build makes the next install take the first-install path.
    activeBuildStorage.setActiveBuild(reSharperTool.extension, BuildNumber(""))
  }

  private suspend fun launchInstaller(reSharperTool: ReSharperTool, process: List<String>) {
    // The hive is resolved on every launch, and the log file argument is appended after the
    // substituted installer arguments.
    val hive = hiveManager.getOrUpdateHive(reSharperTool)
    val args = prepareProcessArgs(process, hive) +
      "/LogFile=${logsDirectory.resolve("ReSharperInstaller-" + formatter.format(LocalDateTime.now()) + ".txt")}"

    // A failure is logged and rethrown, so install and uninstall never reach their
    // ActiveBuildStorage update.
    try {
      processLauncher.launch(ToolParameters(installationDirectory = reSharperTool.installerDirectory),
        ProcessParameters(
          arguments = args))
    } catch (e: Throwable) {
      Logger.warn(e, "Unable to run R# installer")
      throw e
    }
  }

  override suspend fun getWizardArguments(reSharperTool: ReSharperTool): List<String> {
    val hive = hiveManager.getOrUpdateHive(reSharperTool)
    return prepareProcessArgs(reSharperTool.installerArgs.wizardArgs, hive)
  }

  @VisibleForTesting
  fun prepareProcessArgs(userProvidedArgs: List<String>, hive: String) = userProvidedArgs.map { it.replace("%HIVE%", hive) }
}
