/*
 * Accepts an HTTP request on the factory's path, checks that it asks for a WebSocket upgrade, and
 * then hands the channel over to frame handling. process checks the Connection and Upgrade headers
 * and either starts the handshake or answers 400 and closes. Once the handshake write completes,
 * handleHandshake asks the factory for a receiver and wires it to a new WebSocketProtocolHandler.
 * That handler replaces the default handler, and a frame aggregator is inserted ahead of it. If
 * the factory gives no receiver, the socket is closed with an endpoint-unavailable close frame.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import com.jetbrains.toolbox.network.httpServer.HttpRequestDelegator
import com.jetbrains.toolbox.network.httpServer.HttpRequestHandler

import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory

import java.net.URI

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class WebSocketHandshakeHandler(private val handlerFactory: WebsocketClientFactory) : HttpRequestHandler {
  override val path = handlerFactory.path

  override fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext) {
    val headers = request.headers()
    val connection = headers.get(HttpHeaderNames.CONNECTION)
    val upgrade = headers.get(HttpHeaderNames.UPGRADE)

    // Connection may carry several comma-separated tokens such as "keep-alive, Upgrade";
    // containsValue with ignoreCase matches the Upgrade token among them, and Upgrade must equal
    // WebSocket in any letter case.
    if (connection != null && headers.containsValue(HttpHeaderNames.CONNECTION, "Upgrade", true) && "WebSocket".equals(upgrade, ignoreCase = true)) {
      handleHandshake(context, request)
    }
    else {
      // The request is not passed on in this branch, so it is released here after queuing a 400
      // that closes the connection once written.
      context.writeAndFlush(DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST)).addListener(ChannelFutureListener.CLOSE)
      request.release()
    }
  }

  private fun handleHandshake(ctx: ChannelHandlerContext, msg: HttpRequest) {
    // No subprotocols are offered, and extensions are allowed.
    val wsFactory = WebSocketServerHandshakerFactory(getWebSocketURL(msg), null, true)
    val handshaker = wsFactory.newHandshaker(msg)
    // A null handshaker means the client's Sec-WebSocket-Version is not supported; that response
    // tells the client which version is.
    if (handshaker == null) {
      WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel())
    }
    else {
      handshaker.handshake(ctx.channel(), msg).addListener {
        val protocolHandler = WebSocketProtocolHandler(ctx.channel())
        val params = QueryStringDecoder(msg.uri())
        // The factory gets the full request URI, the decoded query parameters and the outlet the
        // receiver uses to send text back.
        val websocketReceiver = handlerFactory.get(URI(msg.uri()), params.parameters(), protocolHandler.outlet)
        if (websocketReceiver != null) {
          // connected runs before registration, so a receiver sees connected before any receive
          // call.
          websocketReceiver.connected()
          protocolHandler.registerReceiver(websocketReceiver)
          HttpRequestDelegator.replaceDefaultHandler(ctx, protocolHandler)
          val protocolHandlerContext = ctx.pipeline().context(protocolHandler)
          // Placed just before the protocol handler so fragmented messages reach channelRead as
          // one frame, capped at the same byte limit as the HTTP aggregator.
          ctx.pipeline().addBefore(protocolHandlerContext.name(), "webSocketFrameAggregator", WebSocketFrameAggregator(188743680))
        }
        else {
          handshaker.close(ctx.channel(), CloseWebSocketFrame(WebSocketCloseStatus.ENDPOINT_UNAVAILABLE))
        }
      }
    }
  }


  private fun getWebSocketURL(msg: HttpRequest): String {
    return "ws://" + msg.headers().get("Host") + msg.uri()
  }
}
