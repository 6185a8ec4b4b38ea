/*
 * Lets subclasses work with the connecting IDE's IdeConnection instead of the raw HttpContext. The
 * lookup runs in a coroutine launched in the client's scope, so the inherited callback returns at
 * once and the subclass callback runs later, inside that same scope.
 */
package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.api.TypedWebsocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A websocket request handler that resolves the IdeConnection of the connecting IDE and passes it on with the websocket connection.
 */
abstract class StationWebsocketServiceHandler<Request, Response>(private val discoveryService: DiscoveryService) :
  StationWebsocketRequestHandler<Request, Response> {

  override fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<Request, Response>,
    context: HttpContext
  ) {
    clientScope.launch {
      // If this lookup fails, the subclass callback is never called for this client.
      discoveryService.getIdeConnectionOrThrow(context).let {
        connected(clientScope, client, it)
      }
    }
  }

  abstract fun connected(
    clientScope: CoroutineScope,
    client: TypedWebsocketClient<Request, Response>,
    ideConnection: IdeConnection
  )

  override fun accept(context: HttpContext): Boolean {
    return super.accept(context)
  }
}
