package com.intellij.station.comms.common.api

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.StateFlow

/** One side of a websocket carrying decoded messages: [Incoming] is received, [Outgoing] is sent. */
interface TypedWebsocketClient<Incoming, Outgoing> {
  val isConnected: StateFlow<Boolean>

  /** Closed when the websocket closes. */
  val incomingMessages: ReceiveChannel<Incoming>

  suspend fun send(data: Outgoing)

  suspend fun close()
}
