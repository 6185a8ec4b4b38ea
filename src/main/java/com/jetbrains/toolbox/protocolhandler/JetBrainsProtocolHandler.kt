/*
 * Parses an activation URL, keeps only the "jetbrains" scheme and passes it to the first handler
 * that claims it. A malformed, foreign or unclaimed URL is logged and dropped.
 */
package com.jetbrains.toolbox.protocolhandler

import java.net.URI
import org.tinylog.kotlin.Logger

class JetBrainsProtocolHandler(
  private val protocolHandlers: List<ProtocolHandler>,
) {
  suspend fun handle(protocolUrl: String) {
    val uri = try {
      URI(protocolUrl)
    } catch (t: Throwable) {
      Logger.warn(t, "Incorrect activation URL")
      return
    }
    if (uri.scheme != "jetbrains") {
      Logger.info("Unknown protocol scheme: ${uri.scheme}")
      return
    }

    // When several handlers accept the URI, list order decides.
    val handler = protocolHandlers.firstOrNull { it.canHandle(uri) }
    if (handler == null) {
      Logger.error("Cannot handle URL: $protocolUrl")
      return
    }

    handler.handle(uri)
  }
}
