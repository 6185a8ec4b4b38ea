package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.common.utils.StationConstants
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * IDE discovery: exposes the known IDE connections and their statuses
 */
interface DiscoveryService {
    /**
     * Observes the current connections to the IDEs
     */
    val connectionsFlow: StateFlow<List<IdeConnection>>

    /**
     * Tracks the status of the given [IdeConnection]
     */
    fun ideStatus(connection: IdeConnection): SharedFlow<IdeStatus>

    /**
     * Waits up to [timeout] for the connection whose id matches the IDE ID header of the request.
     * Returns null when no such connection appears in time.
     */
    suspend fun getIdeConnectionOrNull(httpContext: HttpContext, timeout: Duration = 10.seconds): IdeConnection? {
        val headers = httpContext.headers
        // A missing header fails at once with 400 instead of waiting out the timeout.
        val id = headers[StationConstants.ideIdHeader] ?: throw StationHttpException(400, "IDE ID header not specified")
        return withTimeoutOrNull(timeout) {
            // singleOrNull yields null when two connections share the id, so duplicates keep
            // waiting. A StateFlow never completes, so only a match or the timeout ends this.
            connectionsFlow.map { it.singleOrNull { c -> c.connectionId == id } }.firstOrNull { it != null }
        }
    }

    suspend fun getIdeConnectionOrThrow(httpContext: HttpContext, timeout: Duration = 10.seconds): IdeConnection {
        val sourceIde = getIdeConnectionOrNull(httpContext, timeout)
        // No match within the timeout is reported as 403, not 404.
        return sourceIde ?: throw StationHttpException(403, "Source IDE not found")
    }
}
