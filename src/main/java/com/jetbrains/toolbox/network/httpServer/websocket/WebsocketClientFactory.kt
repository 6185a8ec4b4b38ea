/*
 * Creates a receiver per WebSocket client on path; null rejects it.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import java.net.URI

interface WebsocketClientFactory {
  val path: String
  fun get(uri: URI, params: Map<String, List<String>>, outlet: WebsocketOutlet): WebsocketReceiver?
}
