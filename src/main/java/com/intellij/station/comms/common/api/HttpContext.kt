package com.intellij.station.comms.common.api

import java.net.SocketAddress

/**
 * What a handler gets to know about the HTTP request that reached it: its uri, its headers (looked up
 * without regard to case) and the peer's address when known.
 */
class HttpContext(
  val uri: String,
  val headers: Map<String, String>,
  val remoteAddress: SocketAddress? = null,
)
