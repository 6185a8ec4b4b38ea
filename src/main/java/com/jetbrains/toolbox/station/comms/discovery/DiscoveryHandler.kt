/*
 * Serves the discovery websocket for one IDE client in a coroutine launched in the client's scope,
 * reading messages until the incoming channel ends. The first IdeHello registers the IDE with
 * DefaultDiscoveryService, along with a callback that sends outgoing messages back through this
 * client. Later IdeStatus messages are forwarded against that registration. On exit, whether
 * normal, by exception or by cancellation, the registration is reported as disconnected.
 */
package com.jetbrains.toolbox.station.comms.discovery

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class DiscoveryHandler(private val discoveryService: DefaultDiscoveryService) : StationWebsocketRequestHandler<DiscoveryMessage, DiscoveryMessage> {
  override val metaInfo: ServiceMetaInfo<DiscoveryMessage, DiscoveryMessage>
    get() = DiscoveryMetaInfo

  override fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<DiscoveryMessage, DiscoveryMessage>, context: HttpContext) {
    clientScope.launch {
      // Holds the registration made for this socket and stays null until the first IdeHello
      // arrives.
      var seenIdeConnection: IdeConnection? = null

      // Should not return unless the connection closes
      try {
        client.incomingMessages.consumeEach { message ->
          when(message) {
            is IdeHello -> {
              if(seenIdeConnection == null) {
                // Only the first hello registers, so each socket maps to at most one IDE
                // connection.
                seenIdeConnection = discoveryService.newIde(message) { outgoing: DiscoveryMessage -> client.send(outgoing) }
              }
              else {
                Logger.info("IDE sent a duplicate IdeHello")
              }
            }
            is IdeStatus -> {
              // Copied to a local val because the captured var cannot be smart-cast inside the
              // lambda.
              val maybeIdeConnection = seenIdeConnection
              if(maybeIdeConnection != null) {
                discoveryService.ideStatusUpdate(maybeIdeConnection, message)
              }
              else {
                Logger.debug("IDE sent a IdeStatus before IdeHello")
              }
            }
            else -> Logger.debug("IDE sent an unexpected discovery message: $message")
          }
        }
      }
      finally {
        // Runs even on cancellation, so every newIde gets a matching ideDisconnected; nothing is
        // reported when no hello was ever received.
        val seen = seenIdeConnection
        if(seen != null) {
          discoveryService.ideDisconnected(seen)
        }
      }
    }
  }
}
