package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.api.HttpContext
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import java.util.TreeMap

/** The handler-facing view of this request; the channel, when given, supplies the peer's address. */
internal fun FullHttpRequest.toContext(channelContext: ChannelHandlerContext? = null): HttpContext {
  val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
  for ((name, value) in headers()) headers.putIfAbsent(name, value)
  return HttpContext(uri(), headers, channelContext?.channel()?.remoteAddress())
}
