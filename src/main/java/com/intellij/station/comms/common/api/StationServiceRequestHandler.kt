package com.intellij.station.comms.common.api

import kotlinx.coroutines.CoroutineScope

/** A service served by the Station server on [metaInfo]'s endpoint. */
interface StationServiceRequestHandler<Request, Response> {
  val metaInfo: ServiceMetaInfo<Request, Response>

  /** Whether this handler takes the request; a rejected request is answered with 404. */
  fun accept(context: HttpContext): Boolean = true
}

/** Answers one request with one response (HTTP POST body in, body out). */
interface StationRestRequestHandler<Request, Response> : StationServiceRequestHandler<Request, Response> {
  suspend fun HttpContext.handleRequest(request: Request): Response
}

/** Serves a websocket: [connected] is called once the handshake is done; the client lives in clientScope. */
interface StationWebsocketRequestHandler<Request, Message> : StationServiceRequestHandler<Request, Message> {
  fun connected(clientScope: CoroutineScope, client: TypedWebsocketClient<Request, Message>, context: HttpContext)
}
