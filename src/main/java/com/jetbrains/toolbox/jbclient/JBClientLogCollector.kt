/*
 * Finds the log directory of a JetBrains client channel and copies it into a target directory.
 * Both canCollect and collect look up the channel's current state in the tool manager and pass it
 * to logDir. A missing state, an unresolved path or a directory that does not exist means there is
 * nothing to collect.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.expanded
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

internal class JBClientLogCollector(private val toolManager: ToolManager,
                                    private val clientBuildInfoProvider: ClientBuildInfoProvider,
                                    private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
                                    private val fileSystem: FileSystem,
) : ToolSpecificLogCollector {
  /**
   * Major version from which client logs are nested under the IDE log directory. Older clients
   * take their log path from build info instead.
   */
  private val majorVersionWithStandardLogPath = "242"

  override suspend fun canCollect(channelId: ChannelId): Boolean {
    return logDir(toolManager.channelState[channelId]?.value ?: return false)?.let { fileSystem.exists(it) } ?: false
  }

  override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
    val logsDir = logDir(toolManager.channelState[channelId]?.value ?: return) ?: return
    if (!fileSystem.exists(logsDir)) {
      return
    }

    fileSystem.copyRecursively(logsDir, targetDirectory)
  }

  /**
   * Picks a path by tool kind. The standalone client resolves its own logs directory. A client
   * extension below 242 uses the expanded default logs path from its build info. From 242 on, it
   * uses the frontend folder under the IDE log directory. Any other tool yields null.
   */
  private suspend fun logDir(state: ChannelState): Path? {
    if (state.tool.toolId == WellKnownApplications.jetBrainsClient) {
      val toolInstance = state.toToolInstanceOrNull() ?: return null
      return intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
    }

    // The comparison is between strings, so major version 241 takes this branch and 242 falls
    // through to the next one.
    if (state.tool.clientExtension?.clientLaunchCommand != null && state.tool.buildNumber.majorVersion() < majorVersionWithStandardLogPath) {
      val counterpart = ToolCounterpart.JBClient(state.tool.buildNumber)
      val buildInfo = clientBuildInfoProvider.getBuild(counterpart)
      return buildInfo?.build?.intelliJProperties?.defaultConfigDirectories?.logs?.expanded
    }

    if (state.tool.clientExtension?.clientLaunchCommand != null) {
      val instance = state.toToolInstanceOrNull() ?: return null
      val ideLogDir = intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(instance) ?: return null
      // client logs are nested under the IDE log directory
      return ideLogDir.resolve("frontend")
    }

    return null
  }
}
