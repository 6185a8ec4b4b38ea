/*
 * Terminates a running tool for an enterprise update and may relaunch it once it has stopped.
 * terminate asks the restarter whether to proceed and whether to relaunch. When relaunching, a
 * coroutine on the injected scope finds the tool's channel in the tool manager model, waits for
 * that channel to go idle, then starts the process again.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseToolTerminator(
  private val enterpriseIntelliJToolRestarter: EnterpriseIntelliJToolRestarter,
  private val toolManager: ToolManager,
  private val processLauncher: ProcessLauncher,
  private val coroutineScope: CoroutineScope,
  private val updates: EnterpriseToolUpdates
) : ToolTerminator {

  override suspend fun terminate(toolInstance: ToolInstance): Boolean {
    val response = enterpriseIntelliJToolRestarter.canProceed(toolInstance, updates)
    Logger.info { "Proceeding the termination of the tool ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)} with response: $response." }
    if (response.shouldRelaunchTool) {
      // The relaunch runs in the background, so the caller gets the proceed answer before the tool
      // stops or restarts.
      coroutineScope.launch {
        val tool = toolInstance.tool
        // Matches on both toolId and buildNumber; if no installed channel matches, or that channel
        // has no state flow, the coroutine returns without relaunching.
        val correspondingChannelId = toolManager.model.value.entries.firstNotNullOfOrNull {
          val installedTool = it.value.toToolInstanceOrNull()?.tool
          it.key.takeIf { installedTool?.toolId == tool.toolId && installedTool.buildNumber == tool.buildNumber }
        } ?: return@launch
        // Wait until the channel of the terminated tool becomes idle before relaunching it
        toolManager.channelState[correspondingChannelId]?.takeWhile { it !is ChannelState.Idle }?.collect()
          ?: return@launch

        Logger.info("Relaunching ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")
        processLauncher.launch(ToolParameters.of(toolInstance))
      }
    }
    return response.canProceed
  }

  /**
   * Only another EnterpriseToolTerminator with equal updates counts as the same purpose, so
   * Clearing matches Clearing.
   */
  override fun isTerminationPurposeEqual(other: ToolTerminator) =
    other is EnterpriseToolTerminator && this.updates == other.updates
}
