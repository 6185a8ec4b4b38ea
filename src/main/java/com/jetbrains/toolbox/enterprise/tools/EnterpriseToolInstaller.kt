/*
 * Installs auto-installed tools from an enterprise list in the background and records which ones
 * succeeded. A requested tool is skipped if its app type is already in the shared cache flow or
 * already known to the tool manager. Each remaining request is matched by build id against the
 * available-tools feed. All matched builds are installed and their channels awaited in parallel.
 * Only tools whose channel reaches Idle are appended to the cache flow.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.logPrefixContext
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.AvailableToolProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolInstaller(
  private val toolManager: ToolManager,
  private val availableToolProvider: AvailableToolProvider,
  enterpriseAutoInstalledToolsCache: EnterpriseAutoInstalledToolsCache,
  private val coroutineScope: CoroutineScope,
) {
  /**
   * This is the cache's own flow object, so emitting here updates the cache for all of its
   * readers.
   */
  private val state: MutableStateFlow<List<AutoInstalledToolV2>> = enterpriseAutoInstalledToolsCache.cache

  fun installAutoInstalledTools(tools: List<AutoInstalledToolV2>) {
    // The call returns at once and the work runs in the injected scope, so callers cannot wait for
    // it to finish.
    coroutineScope.launch(logPrefixContext("install auto installed tools")) {
      val availableTools = availableToolProvider.state.value.tools

      val alreadyInstalledTools = state.value
      val installedAppTypes = alreadyInstalledTools.map { it.appType }

      val installedToolsIds = installedAppTypes + toolManager.model.value.values.map { it.tool.toolId }

      val toolBuilds = tools
        .filterNot { installedToolsIds.contains(it.appType) } // skip already installed tools
        .mapNotNull {
          val availableToolVersions = availableTools[it.appType] ?: return@mapNotNull null
          // Flattens every version's builds into (version, build) pairs and keeps the first pair
          // whose build id equals the requested build.
          val obtainedVersion =
            availableToolVersions.versions.flatMap { obtainedVersion ->
              obtainedVersion.builds.map { buildVersionAndBuild -> obtainedVersion.version to buildVersionAndBuild }
            }.firstOrNull { (_, build) ->
              build.id == it.build
            }

          if (obtainedVersion == null) {
            Logger.warn("No version of [${it.appType}, ${it.build}] was found among available versions obtained from the feed. Skipping the installation.")
            null
          }
          else {
            ToolBuild(availableToolVersions.tool, obtainedVersion.first, obtainedVersion.second)
          }
        }

      if (toolBuilds.isEmpty()) {
        Logger.info("There are no tools for installation among $tools. Installed tools ids=$installedToolsIds")
        return@launch
      }

      val toolChannelIds = toolBuilds.map { toolManager.install(it) }

      // Channels without a state flow are dropped. Each remaining channel is awaited concurrently
      // until it reaches Idle or Terminal.
      val channelStates = toolChannelIds.mapNotNull { toolManager.state[it]?.let { state -> async { state.first { it is ChannelState.Idle || it is ChannelState.Terminal } } } }.awaitAll()
      // Only Idle counts as success, so a channel ending Terminal leaves its tool out of the
      // cache.
      val successfullyInstalledToolsIds = channelStates.mapNotNull { (it as? ChannelState.Idle)?.tool?.toolId }.toSet()
      // Successes are mapped back by comparing each installed tool id with the requested appType
      // values.
      val successfullyInstalledTools = tools.filter { successfullyInstalledToolsIds.contains(it.appType) }

      Logger.info("The following TBE auto installed tools were installed $successfullyInstalledTools")

      if (successfullyInstalledTools.isEmpty()) return@launch

      // Appends to the list read when this run started.
      state.emit(alreadyInstalledTools + successfullyInstalledTools)
    }
  }
}
