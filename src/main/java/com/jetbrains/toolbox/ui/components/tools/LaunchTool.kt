/*
 * Launches an installed tool through openTool, passing the statistics manager, the MOUSE generator
 * and the INSTALLED tool type, a launch lambda and the tool's id and build, then awaits the
 * result. ResultException and IllegalStateException become a launch error that names the tool and
 * its version. A cancellation ends the call with no error shown.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.ResultException
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.concurrent.CancellationException

/**
 * Launches an installed tool from its row, as [launchChildTool] does for a child tool: the launch is
 * counted, and a failure shows the launch error naming the tool.
 */
internal suspend fun launchTool(
  statisticsManager: StatisticsManager,
  onToolLaunched: () -> Unit,
  remoteEnvironmentId: DevEnvironmentId?,
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  runAs: RunAsMode?,
  splitMode: Boolean?,
) {
  // The catch order matters: java.util.concurrent.CancellationException extends
  // IllegalStateException, so without the first handler a cancelled launch would be shown as an
  // error.
  try {
    openTool(
      statisticsManager,
      FusEnums.UIGenerator.MOUSE,
      FusEnums.ToolType.INSTALLED,
      {
        // runAs and splitMode are passed through unchanged, null included.
        toolsListViewModel.launchTool(
          channelId = toolState.channelId,
          toolId = toolState.toolId,
          wait = false,
          runAs = runAs,
          runInSplitMode = splitMode,
        )
      },
      onToolLaunched,
      remoteEnvironmentId,
      toolState.toolId,
      toolState.build
    ).await()
  } catch (_: CancellationException) {
  } catch (e: ResultException) {
    // Both failure types go to the same handler with the tool's name and version.
    toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
  } catch (e: IllegalStateException) {
    // Reached only for an IllegalStateException that is not a cancellation, since cancellations
    // are caught first.
    toolsListViewModel.showGenericLaunchError(toolState.name, toolState.version, e)
  }
}
