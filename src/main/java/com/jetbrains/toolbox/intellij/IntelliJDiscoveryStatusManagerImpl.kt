/*
 * Tracks the live status of each connected IDE process as a map keyed by process id, and can ask a
 * connected IDE to exit. Each time the discovery service publishes a new connection list, the
 * previous collection is cancelled and one listener coroutine per connection sends (pid, status)
 * pairs into a shared channel flow. That flow is folded into a growing map. A listener forwards
 * every status the IDE reports and sends a timeout status when the interval announced by the last
 * status passes without a new one.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.WellKnownApplications
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.onSuccess
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

class IntelliJDiscoveryStatusManagerImpl(
    private val discoveryService: DiscoveryService,
    private val toolManager: ToolManager,
    private val clientProvider: ToolboxStationServicesClientProvider,
    scope: CoroutineScope,
) : IntelliJDiscoveryStatusManager {
    /**
     * Because of transformLatest, a new connection list cancels every listener of the old list,
     * and runningFold starts again from an empty map. Collection begins with the first subscriber.
     */
    override val status: StateFlow<Map<Pid, IntelliJDiscoveryStatusManager.Companion.Status>> = discoveryService.connectionsFlow
        .transformLatest { connections ->
            emitAll(channelFlow<Pair<Pid, IntelliJDiscoveryStatusManager.Companion.Status>> {
                // The channel flow finishes only when every launched listener has finished, and a
                // listener's exception fails the whole flow.
                connections.forEach { conn ->
                    launch { listenToToolStatus(conn) }
                }
            }
                .runningFold(mapOf<Pid, IntelliJDiscoveryStatusManager.Companion.Status>()) { previous, (pid, toolStatus) ->
                    previous + (pid to toolStatus)
                })
        }
        .stateIn(scope, SharingStarted.Lazily, mapOf())

    // Forwards the status updates of one IDE; sends a timeout status when the IDE misses its announced next update.
    private suspend fun SendChannel<Pair<Pid, IntelliJDiscoveryStatusManager.Companion.Status>>.listenToToolStatus(
        conn: IdeConnection,
    ) = coroutineScope {
        val pid = Pid(conn.pid)
        // An infinite timeout means no Timeout status can be sent before the IDE's first status
        // arrives.
        var timeoutDuration: Duration = Duration.INFINITE
        // With a zero buffer the status flow hands each value directly to this loop instead of
        // queueing it.
        val values = discoveryService.ideStatus(conn).buffer(0).produceIn(this)
        val channelId = toolManager.tryFindChannelId(conn)
        // If the channel or its state is unknown, appType falls back to the unknown application.
        val channelState = channelId?.let { toolManager.channelState[it] }?.value
        val appType = channelState?.tool?.toolId ?: WellKnownApplications.unknown

        // The loop runs while select returns true, and it ends when the status flow closes
        // normally.
        while (select {
                values.onReceiveCatching { result ->
                    result.onSuccess {
                        // For example, an untilNextStatusMS of 5000 makes the next select wait at
                        // most 5 seconds.
                        timeoutDuration = it.untilNextStatusMS.toDuration(DurationUnit.MILLISECONDS)
                        send(pid to IntelliJDiscoveryStatusManager.Companion.Status.Value(
                            it,
                            appType,
                            BuildNumber(conn.toolVersion)
                        ))
                    }
                    if (result.isClosed) {
                        val error = result.exceptionOrNull()
                        if (error != null) throw error
                        false
                    } else {
                        true
                    }
                }
                // The timeout is not reset here, so an IDE that stays silent gets another Timeout
                // status after each further interval.
                onTimeout(timeoutDuration) {
                    send(pid to IntelliJDiscoveryStatusManager.Companion.Status.Timeout(
                        appType,
                        BuildNumber(conn.toolVersion)
                    ))
                    true
                }
            }
        ) {

        }
    }

    override suspend fun shutdown(toolId: Pid): Boolean {
        // Only the current snapshot of connections is searched, so nothing waits for a connection
        // to appear.
        val conn = discoveryService.connectionsFlow.value.firstOrNull { it.pid == toolId.pid }
        if (conn != null) {
            return try {
                val stationServicesClientToIde = clientProvider.clientFor(conn)
                stationServicesClientToIde.request(IdeExitService, IdeExitRequest(true, false, false))
                true
            } catch (e: Throwable) {
                // If the caller was cancelled, this rethrows the cancellation rather than
                // reporting a failed shutdown.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Shutdown failed")
                false
            }
        } else {
            Logger.warn("No connection found for pid $toolId")
            return false
        }
    }
}
