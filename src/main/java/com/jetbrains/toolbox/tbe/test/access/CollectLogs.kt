package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.tbe.test.access.api.Connection
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import okio.Path
import org.tinylog.kotlin.Logger

internal suspend fun CoroutineScope.collectLogs(
    executor: RemoteDevCommandExecutor,
    backendChannelId: String,
    connection: Connection,
): TbeAccessCommandResult {
    Logger.info("Collecting logs for $backendChannelId and connection: $connection")
    // Any throw below, including a null environment failing the !! check, is logged and becomes a
    // Failed result instead of propagating.
    val logsPath = runCatching {
        val environment: DevEnvironment? = executor.findEnvironment(connection = connection)
        val rawInterfaces: RawInterfaces = environment!!.rawInterfaces.firstNotNull()
        // The settings manager is tied to the caller's coroutine scope.
        val toolSettingsManager: ToolSettingsManager = rawInterfaces.getToolSettingsManager(scope = this)
        toolSettingsManager.getLogs(toolId = backendChannelId)
    }.onFailure { e ->
        Logger.error(e, "Failed to get logs for channel $backendChannelId")
    }.getOrNull()
    // A null logs path gives the same Failed result as a thrown error.
    return logsPath?.let { TbeAccessCommandResult.LogsPath(it) }
        ?: TbeAccessCommandResult.Failed("Failed to get logs for channel $backendChannelId")
}
