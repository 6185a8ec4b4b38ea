/*
 * Sends one text message back to the connected WebSocket client.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

interface WebsocketOutlet {
  fun send(msg: String)
}
