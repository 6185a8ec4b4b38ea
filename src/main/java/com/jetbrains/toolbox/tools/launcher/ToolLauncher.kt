package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.tools.model.ChannelId

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.SharedFlow
import okio.Path

/**
 * Launches return Deferred, so callers choose whether to await completion.
 */
interface ToolLauncher {

  val toolLaunch: SharedFlow<ToolLaunch>

  /**
   * Launches the tool based on the ID specified.
   *
   * @param id Which tool to launch
   * @param channel Specifies which local channel should be used for opening the tool
   * @param wait If true, waits for the tool process to completely exit before this function completes
   * @param asAdmin Specifies under which user the tool will be started. See [RunAsMode] for more details
   * @param arguments Specifies any additional arguments to be passed into the process
   */
  fun launchTool(
    channelId: ChannelId,
    projectPath: String? = null,
    wait: Boolean = false,
    runAs: RunAsMode? = null,
    launchArguments: List<String>? = null,
  ): Deferred<Unit>

  /**
   * Unlike launchTool, every parameter is required here; the path is used directly instead of
   * being resolved from a tool ID.
   */
  fun launchChildTool(
    path: Path,
    arguments: List<String>,
    asAdmin: RunAsMode,
  ): Deferred<Unit>

  /**
   * Pairs a launched tool with the process parameters it was started with.
   */
  data class ToolLaunch(val tool: InstalledTool, val processParameters: ProcessParameters)
}
