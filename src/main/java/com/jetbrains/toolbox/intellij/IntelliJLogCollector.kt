/*
 * Copies an IntelliJ tool's logs for a channel into a target directory, and reports beforehand
 * whether there is anything to copy. Both methods take the channel's current state from the tool
 * manager, turn it into a tool instance and ask the resolver for the logs directory. If any of
 * these steps fails, canCollect returns false and collect returns without copying anything.
 * collect first copies the per-channel remote development startup logs into a subfolder, then
 * copies the IDE logs directory into the target itself.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.remoteDevStartupLogsDirectory
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

class IntelliJLogCollector(
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
) : ToolSpecificLogCollector {
    override suspend fun canCollect(channelId: ChannelId): Boolean {
        // An unknown channel and a channel whose state value is null both count as not
        // collectable.
        val channelState = toolManager.channelState[channelId]?.value ?: return false
        val intellijDirectories = channelState
            .toToolInstanceOrNull()
            ?.let { intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(it) }
            ?: return false

        // A logs path that can be resolved but does not exist on this file system still gives
        // false.
        return fileSystem.exists(intellijDirectories)
    }

    override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
        val channelState = toolManager.channelState[channelId]?.value ?: return
        val toolInstance = channelState.toToolInstanceOrNull() ?: return
        val logsPathResolver = intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance) ?: return

        // Startup logs are kept in one shared directory, with one entry per channel, named by the
        // channel id's string value.
        val remoteDevStartupLogs = remoteDevStartupLogsDirectory.resolve(channelId.value)
        if (fileSystem.exists(remoteDevStartupLogs)) {
            // They go into a named subfolder, so they stay apart from the IDE log files that are
            // copied straight into the target root below.
            fileSystem.copyRecursively(remoteDevStartupLogs, targetDirectory.resolve("RemoteDevStartupLogs"))
        }

        if (fileSystem.exists(logsPathResolver)) {
            // Unlike the startup logs, the contents land directly in targetDirectory, not in a
            // subfolder.
            fileSystem.copyRecursively(logsPathResolver, targetDirectory)
        }
    }
}
