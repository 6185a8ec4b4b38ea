/*
 * Callbacks for one connection: connected, each text message, then disconnected.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

interface WebsocketReceiver {
  fun connected()
  fun receive(message: String)
  fun disconnected()
}
