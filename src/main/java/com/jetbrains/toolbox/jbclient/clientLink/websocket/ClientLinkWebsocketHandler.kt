/*
 * Bridges one websocket connection to a ClientMessageReceiver. Incoming text frames are decoded
 * from JSON into ClientToGtwMessage and passed to the receiver. Outgoing GtwToClientMessage values
 * are encoded to JSON and written to the outlet. The handler hands itself to the receiver on
 * connect and disconnect, so the receiver can reply through it as a GatewayMessageSender.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.intellij.remoteDev.thinClientLink.ClientToGtwMessage
import com.intellij.remoteDev.thinClientLink.GtwToClientMessage
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.jbclient.clientLink.ClientMessageReceiver
import com.jetbrains.toolbox.jbclient.clientLink.GatewayMessageSender
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver

@Suppress("UnstableApiUsage")
class ClientLinkWebsocketHandler(private val outlet: WebsocketOutlet, private val receiver: ClientMessageReceiver) : GatewayMessageSender, WebsocketReceiver {
  override fun connected() {
    receiver.connected(this)
  }

  override fun receive(msg: String) {
    receiver.receive(jsonx.decodeFromString(ClientToGtwMessage.serializer(), msg))
  }

  override fun disconnected() {
    receiver.disconnected(this)
  }

  override fun send(message: GtwToClientMessage) {
    outlet.send(jsonx.encodeToString(GtwToClientMessage.serializer(), message))
  }

}
