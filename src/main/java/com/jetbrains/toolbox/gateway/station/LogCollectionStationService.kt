/*
 * Answers websocket clients that ask for an archive of remote development logs. On connect, a
 * coroutine in the client's scope finds the tracked IDE connection for the HTTP context, reads one
 * request and reports indeterminate progress. It then asks the archive collector for the logs of
 * that connection's target environment and IDE, and sends back the archive path or an error. The
 * client is closed when the coroutine ends.
 */
package com.jetbrains.toolbox.gateway.station

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo.Request
import com.intellij.station.comms.common.services.remoteDev.LogCollectionServiceMetaInfo.Response
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class LogCollectionStationService(
  private val logCollectionService: RemoteDevLogArchiveCollector,
  private val clientCollectionTracker: ClientConnectionTracker,
) : StationWebsocketRequestHandler<Request, Response> {
  override val metaInfo: LogCollectionServiceMetaInfo = LogCollectionServiceMetaInfo

  override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Response>, context: HttpContext) {
    clientScope.launch {
      try {
        // When no connection matches, the error is sent before any request is read.
        val clientConnection = clientCollectionTracker.tryFindConnectionByIdeId(context)
        if (clientConnection == null) {
          client.send(Response.Error("No connection found for IDE"))
        } else {
          // Only the first incoming message is read, so each connection serves at most one
          // collection.
          val request = client.incomingMessages.receive()
          client.send(Response.IndeterminateProgress("Collecting logs..."))
          try {
            val id = DevEnvironmentId(
              DevEnvironmentProviderId(clientConnection.targetEnvironment.pluginId),
              clientConnection.targetEnvironment.environmentId
            )
            val channelId = ChannelId(clientConnection.targetEnvironment.targetIde)
            val collectedPath = logCollectionService.collectAllLogs(id, channelId, request.showInFileBrowser)
            // The showInFileBrowser flag from the request is sent back with the path string.
            client.send(Response.Success(collectedPath.toString(), request.showInFileBrowser))
          } catch (ex: Throwable) {
            // A cancelled scope rethrows here instead of reporting the error to the client
            ensureActive()
            client.send(Response.Error(ex.message ?: "Unknown error"))
          }
        }
      } finally {
        // This runs after success, error or cancellation, so the client is closed in every case.
        client.close()
      }
    }
  }

  override fun accept(context: HttpContext): Boolean {
    // Accepts exactly what the interface's default check accepts, with no extra condition.
    return super.accept(context)
  }
}
