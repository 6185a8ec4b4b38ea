/*
 * Answers questions about Fleet builds and prunes old ones, reading the current snapshot of the
 * tool manager's model and of the available tools at each call. Pruning selects automatically
 * installed Fleet entries, sorts them by build number from newest down, and uninstalls all past
 * the kept count.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import kotlinx.coroutines.flow.StateFlow

class FleetManager(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val buildsNumberToSave: Int = 5
) {
  fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

  fun isAnyLocalBuildExists(): Boolean {
    return toolManager.model.value.any { (_, state) ->
      state.tool.toolId == WellKnownApplications.fleet
    }
  }

  fun isAnyRemoteBuildExists(): Boolean {
    // False when Fleet is absent from the available tools or lists no versions.
    return availableTools
      .value
      .tools[WellKnownApplications.fleet]
      ?.versions
      ?.any() ?: false
  }

  /**
   * Returns the first channel in model order whose Fleet entry matches the build number and is not
   * Idle, or null.
   */
  fun getInstalling(buildNumber: BuildNumber): ChannelId? {
    return toolManager.model.value.firstNotNullOfOrNull { (channelId, channelState) ->
      if (channelState.tool.toolId == WellKnownApplications.fleet
          && channelState.tool.buildNumber == buildNumber
          && channelState !is ChannelState.Idle
      ) {
        channelId
      } else {
        null
      }
    }
  }

  // Uninstalls automatically installed Fleet builds, keeping only the newest buildsNumberToSave of them
  fun removeOldBuilds(ignoredBuildNumber: BuildNumber?) {
    // A null ignoredBuildNumber excludes nothing; otherwise entries with that build are never
    // uninstalled.
    val destination = toolManager.model.value.filter { (_, state) ->
      val filters: Boolean = state.tool.toolId == WellKnownApplications.fleet
        && state.channel.history.source == InstallSource.InstalledAutomatically
      filters && !(ignoredBuildNumber != null && state.tool.buildNumber == ignoredBuildNumber)
    }
    // With buildsNumberToSave 5 and seven matches, the two lowest builds are uninstalled; with
    // five or fewer, none.
    destination
      .map { (id, state) -> id to state.tool.buildNumber }
      .sortedByDescending { (_, buildNumber) -> buildNumber }
      .drop(buildsNumberToSave)
      .forEach { (id, _) ->
        toolManager.uninstall(id)
      }
  }
}
