/*
 * The dispatcher probes handlers with canHandle, and only the first match gets handle.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI

interface ProtocolHandler {

  fun canHandle(uri: URI): Boolean

  suspend fun handle(uri: URI)
}
