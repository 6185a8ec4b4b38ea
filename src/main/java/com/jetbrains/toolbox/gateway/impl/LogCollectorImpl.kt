package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.logs.LogCollector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * Lets a plugin collect the log archive of one of its environments (no particular remote tool);
 * the archive is not revealed in the file browser, its path is returned.
 */
class LogCollectorImpl(
    private val providerId: DevEnvironmentProviderId,
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val coroutineScope: CoroutineScope,
) : LogCollector {
    override suspend fun collect(environmentId: String): Path = withContext(coroutineScope.coroutineContext) {
        val archive = remoteLogCollector.collectAllLogs(DevEnvironmentId(providerId, environmentId), null, showFile = false)
        checkNotNull(archive) { "No log archive was collected for $environmentId" }.toNioPath()
    }
}
