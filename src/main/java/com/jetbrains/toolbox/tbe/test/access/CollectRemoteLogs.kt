package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.tbe.test.access.api.TbeAccessCommandResult
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger

/**
 * Collect logs from a remote dev environment.
 */
internal suspend fun CodeCanvasCommandExecutor.collectRemoteLogs(
    scope: CoroutineScope,
    backEndChannelId: ChannelId,
    devEnvId: String,
): TbeAccessCommandResult {
    Logger.info("Collecting logs for backend $backEndChannelId")

    // Any Throwable from this chain is logged and turned into null, so the caller gets a Failed
    // result instead of an exception.
    val destPath = try {
        findEnvironment(devEnvId)
            .rawInterfaces
            .firstNotNull()
            .getToolSettingsManager(scope)
            .getLogs(backEndChannelId.value)
    } catch (e: Throwable) {
        Logger.error(e, "Failed to get logs: $e")
        null
    }

    // A null path is reported as Failed without a path.
    return if (destPath == null) {
        TbeAccessCommandResult.Failed("Failed to get logs for backend")
    } else {
        Logger.info("Saved logs to: $destPath")
        TbeAccessCommandResult.LogsPath(destPath)
    }
}
