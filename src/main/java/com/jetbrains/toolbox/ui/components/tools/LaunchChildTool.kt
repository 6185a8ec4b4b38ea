/*
 * Launches an installed tool's child through openTool, tagged as a mouse-triggered child launch,
 * and shows launch failures as a generic error.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.concurrent.CancellationException

internal suspend fun launchChildTool(
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  childTool: InstalledToolViewState.ChildTool
) {
  // Awaiting here brings openTool failures into this function; cancellation is caught and shows
  // nothing.
  try {
    openTool(
      statisticsManager,
      FusEnums.UIGenerator.MOUSE,
      FusEnums.ToolType.CHILD_INSTALLED,
      {
        // The child's own executable, arguments and run mode are launched, but the tool id and
        // build passed below are the parent's.
        toolsListViewModel.launchTool(
          childTool.executable,
          childTool.arguments,
          childTool.runAsMode
        )
      },
      onToolLaunched,
      remoteEnvironmentId,
      toolState.toolId,
      toolState.build
    ).await()
  } catch (_: CancellationException) {
  } catch (e: ResultException) {
    // A ResultException is reported under the parent's name, an IllegalStateException under the
    // child's title; both use the parent's version.
    toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
  } catch (e: IllegalStateException) {
    toolsListViewModel.showGenericLaunchError(childTool.title, toolState.version, e)
  }
}
