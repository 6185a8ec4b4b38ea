package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.StationRestRequestHandler

/**
 * A REST request handler that resolves the IdeConnection of the calling IDE and passes it on with the request.
 */
abstract class StationRestServiceHandler<Request, Response>(private val discoveryService: DiscoveryService) :
  StationRestRequestHandler<Request, Response> {

  override suspend fun HttpContext.handleRequest(request: Request): Response =
    handle(request, discoveryService.getIdeConnectionOrThrow(this))

  abstract suspend fun handle(request: Request, fromIde: IdeConnection): Response
}
