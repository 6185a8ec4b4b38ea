/*
 * Starts an IDE backend inside a devcontainer once its Toolbox agent is running, installing the
 * required IDE build through the agent first when needed. launch hands the work to a background
 * coroutine. That coroutine waits for a Running agent state, then takes each non-null
 * RawInterfaces value. For each one it reads the backend port label and the parsed config, gets an
 * installed tool from getOrInstallTool and asks the agent to launch it on the project path.
 * getOrInstallTool reuses a match from findInstalledTool, or picks a version with
 * findVersionAndBuild, installs it and waits until it appears as installed.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.InspectContainerResult
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.devcontainers.ConfigParseResult
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents
import com.jetbrains.toolbox.devcontainers.agent.DevcontainerToolboxAgents.State
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerToolInstallationState.Discovering
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerToolInstallationState.Installed
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.tools.model.AvailableVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

/**
 * Reads the port from the current inspection snapshot only. A label that is present but not
 * numeric fails in toInt with NumberFormatException. A missing label or a non-Success inspection
 * fails with IllegalStateException.
 */
private fun Devcontainer.retrieveIdeBackendPort(): Int =
  when (val inspectContainerResult = this.inspectInfo.value) {
    is InspectContainerResult.Success ->
      inspectContainerResult.content.config.labels.get("com.intellij.devcontainer.backend.port")
        ?.toInt()
      ?: throw IllegalStateException("Label com.intellij.devcontainer.backend.port is absent")
    else -> throw IllegalStateException("Container inspection state is unsuccessful")
  }

internal class DevcontainerLauncherImpl(
  private val devcontainerToolboxAgents: DevcontainerToolboxAgents,
  private val coroutineScope: CoroutineScope,
) : DevcontainerLauncher {

  override suspend fun launch(devcontainer: Devcontainer) {
    // The call returns as soon as this coroutine starts, so callers do not wait for the IDE.
    // Exceptions thrown below reach coroutineScope's failure handling, not the caller of launch.
    coroutineScope.launch(Dispatchers.IO) {
      devcontainerToolboxAgents.launchToolboxAgent(devcontainer).first { it is State.Running }.let { mState ->
        mState as State.Running
        Logger.debug { "Starting collecting raw interfaces for $devcontainer" }
        // collectLatest cancels the handling of the previous RawInterfaces when a new value
        // arrives, so only the newest agent connection can finish a launch. Null values are
        // skipped.
        mState.rawInterfaces.collectLatest { rawInterfaces: RawInterfaces? ->
          Logger.debug { "Handling raw interfaces $rawInterfaces for $devcontainer" }
          rawInterfaces?.let {
            val backendPort = devcontainer.retrieveIdeBackendPort()

            val mainDevcontainerConfig = devcontainer.config.value
            Logger.debug("Devcontainer config parsed: $mainDevcontainerConfig")
            // A failed require throws IllegalArgumentException out of collectLatest, ending the
            // whole collection rather than just this value.
            require(mainDevcontainerConfig is ConfigParseResult.Success) { "Devcontainer config has not been parsed successfully $mainDevcontainerConfig" }

            mainDevcontainerConfig.content.let { parsedConfig ->
              val connectionParams = parsedConfig.connectionParams ?: error("Connection parameters must be present in devcontainer config")
              val projectPath = connectionParams.projectPath ?: error("Project path must be set in devcontainer config")
              val productCode = connectionParams.productCode ?: error("IDE product code must be present in devcontainer config")
              val buildNumber = connectionParams.buildNumber ?: error("IDE build number must be present in devcontainer config")
              Logger.info(
                "Opening project at $projectPath with $productCode ($buildNumber version) in devcontainer $devcontainer"
              )
              val installedTool = getOrInstallTool(rawInterfaces, productCode, BuildNumber(buildNumber)).first {
                it is Installed
              }

              installedTool as Installed
              Logger.trace("Launching installed tool in the devcontainer: ${installedTool.toolDescription}")
              rawInterfaces.toolLaunchManager.launchTool(
                installedTool.remoteChannelId.value.toLocal(),
                installedTool.toolDescription.toolId,
                projectPath,
                listOf("-l", "0.0.0.0", "-p", "$backendPort")
              ).await()
            }
          }
        }
      }

    }

  }

  /**
   * Resolves the IDE by product code and reuses an installed build that matches buildNumber
   * exactly. Otherwise it installs the closest available version. A missing tool, build list or
   * version ends in error(), which throws IllegalStateException.
   */
  private suspend fun getOrInstallTool(rawInterfaces: RawInterfaces, productCode: String, buildNumber: BuildNumber): StateFlow<DevcontainerToolInstallationState> {
    // Starts as Discovering; Installed is set before this returns, and errors are thrown to the
    // caller.
    val mToolInstallationState = MutableStateFlow<DevcontainerToolInstallationState>(Discovering)

    withContext(Dispatchers.IO) {
      val applicationType = rawInterfaces.remoteToolService.resolveToolId(productCode) ?: error("No available tool found with product code '$productCode'")
      val installedTools = rawInterfaces.remoteToolService.getLatestOrderedInstalledTools()
      Logger.info("Installed tools: $installedTools")
      findInstalledTool(installedTools, applicationType, buildNumber)?.let {
        mToolInstallationState.emit(Installed(it.first, it.second))
        // Returning here skips installation when the exact build is already installed.
        return@withContext
      }
      val availableVersions = rawInterfaces.remoteToolService.getLatestAvailableVersions(applicationType) ?: error("No builds found for '$applicationType'")
      val specificVersion = findVersionAndBuild(availableVersions, buildNumber) ?: error("Could not find specific tool version for $buildNumber")
      // The build installed is specificVersion.latestBuild.id. After a major-version fallback this
      // can differ from the requested buildNumber, so the wait below matches on that id.
      rawInterfaces.remoteToolService.install(applicationType, specificVersion.versionName, specificVersion.latestBuild.id, false)
      // Wait until the freshly installed build shows up among the installed tools
      flow {
        // Collects successive installed-tool lists until one contains the new build; first() then
        // cancels this collection.
        rawInterfaces.remoteToolService.getOrderedInstalledTools().collect { toolList ->
          findInstalledTool(toolList, applicationType, specificVersion.latestBuild.id)?.let {
            emit(it)
          }
        }
      }.first().let {
        mToolInstallationState.emit(Installed(it.first, it.second))
      }
    }
    return mToolInstallationState
  }

  /**
   * Matches only entries whose state reports installed, with the same toolId and exactly the same
   * build. Returns the first such pair in list order, or null for an empty list or no match.
   */
  private fun findInstalledTool(list: List<Pair<RemoteChannelId, ToolDescriptionDto>>, toolId: ApplicationType, buildNumber: BuildNumber): Pair<RemoteChannelId, ToolDescriptionDto>? {
    return list.find {
      val toolDescriptionDto = it.second
      toolDescriptionDto.state.isInstalled && toolDescriptionDto.toolId == toolId && toolDescriptionDto.buildNumber == buildNumber
    }
  }

  /**
   * Returns at once the first version whose latest build equals buildNumber. Otherwise
   * currentVersion keeps being overwritten, so the last version in list order that shares
   * buildNumber's majorVersion() wins. For example, if versions A then B share that major but
   * neither is exact, B is returned. Returns null when no major matches.
   */
  private fun findVersionAndBuild(versions: AvailableVersions, buildNumber: BuildNumber): AvailableVersions.Version? {
    var currentVersion: AvailableVersions.Version? = null
    versions.versions.forEach { version ->
      if (version.latestBuild.id == buildNumber) {
        return version
      } else if (version.latestBuild.id.majorVersion() == buildNumber.majorVersion()) {
        currentVersion = version
      }
    }
    Logger.debug(
      "Could not find exact tool version $buildNumber declared in devcontainer, falling back for version with same major build: $currentVersion"
    )
    return currentVersion
  }
}
