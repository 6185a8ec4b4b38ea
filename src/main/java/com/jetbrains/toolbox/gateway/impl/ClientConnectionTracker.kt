package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.utils.StationConstants
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job

/**
 * Knows the thin clients connected over the client connection websocket, by environment and remote IDE.
 */
interface ClientConnectionTracker {
  fun trackConnection(connection: ClientConnectionHandlerState)

  fun tryFindConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String): ClientConnectionHandlerState?

  /** Suspends until a client for the environment and IDE connects. */
  suspend fun awaitConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String): ClientConnectionHandlerState

  /** The connection of the IDE that sent the request (its IDE id header). */
  fun tryFindConnectionByIdeId(context: HttpContext): ClientConnectionHandlerState?

  /** A Station client to the connected thin client of the IDE, when it announced itself via discovery. */
  suspend fun tryGetServicesClient(devEnvironmentId: DevEnvironmentId, channelId: ChannelId): StationServicesClientToIde?
}

class ClientConnectionTrackerImpl(
  private val discoveryService: DiscoveryService,
  private val clientProvider: StationServicesClientProvider,
  private val appRestartInhibitor: AppRestartInhibitor,
) : ClientConnectionTracker {
  private val connections = MutableStateFlow<List<ClientConnectionHandlerState>>(emptyList())

  override fun trackConnection(connection: ClientConnectionHandlerState) {
    connections.update { it + connection }
    // A connected client holds off restarts of the app; the connection is forgotten once its
    // client's scope ends (websocket closed).
    val owner = AppRestartInhibitor.BlockOwner.ActiveConnection(connection)
    appRestartInhibitor.preventRestart(owner)
    connection.clientScope.coroutineContext.job.invokeOnCompletion {
      connections.update { it - connection }
      appRestartInhibitor.enableRestart(owner)
    }
  }

  override fun tryFindConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String) =
    connections.value.lastOrNull { it.matches(devEnvironmentId, remoteChannelId) }

  override suspend fun awaitConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String) =
    connections.first { list -> list.any { it.matches(devEnvironmentId, remoteChannelId) } }
      .last { it.matches(devEnvironmentId, remoteChannelId) }

  override fun tryFindConnectionByIdeId(context: HttpContext): ClientConnectionHandlerState? {
    val ideId = context.headers[StationConstants.ideIdHeader] ?: return null
    return connections.value.lastOrNull { it.httpContext.headers[StationConstants.ideIdHeader] == ideId }
  }

  override suspend fun tryGetServicesClient(devEnvironmentId: DevEnvironmentId, channelId: ChannelId): StationServicesClientToIde? {
    val connection = tryFindConnection(devEnvironmentId, channelId.value) ?: return null
    val ideConnection = discoveryService.getIdeConnectionOrNull(connection.httpContext) ?: return null
    return clientProvider.clientFor(ideConnection)
  }
}
