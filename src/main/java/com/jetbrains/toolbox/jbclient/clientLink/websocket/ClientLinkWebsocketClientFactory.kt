/*
 * Turns each incoming websocket connection on the client link path into a receiver bound to a
 * known client connection handle. The uid query parameter is the key for that lookup. A connection
 * without a uid, or with a uid the handle manager does not know, gets null instead of a receiver.
 */
package com.jetbrains.toolbox.jbclient.clientLink.websocket

import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketClientFactory
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketOutlet
import com.jetbrains.toolbox.network.httpServer.websocket.WebsocketReceiver
import org.tinylog.kotlin.Logger
import java.net.URI

class ClientLinkWebsocketClientFactory(private val handleManager: JBClientConnectionHandleManager) : WebsocketClientFactory {
  override val path = "/gateway/clientLink"

  override fun get(uri: URI, queryParams: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver? {
    Logger.info("Got connection from client on uri: $uri")

    // If the uid parameter repeats, only its first value is used.
    val uid = queryParams["uid"]?.firstOrNull()
    if (uid == null) {
      Logger.warn("Client connected without uid.")
      return null
    }
    val handle = handleManager.getConnectionHandle(uid)
    if (handle == null) {
      Logger.warn("Client connected with unknown uid")
      return null
    }
    // The handle serves as the message receiver for this connection's handler.
    return ClientLinkWebsocketHandler(outlet, handle)
  }
}
