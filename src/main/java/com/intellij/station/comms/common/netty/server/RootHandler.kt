/*
 * Routes each aggregated HTTP request to a service handler chosen by the request URI path, and
 * answers with 404 when no handler is found or the chosen one refuses the request. REST handlers
 * get the request body decoded by their codec, run in a coroutine scope derived from the channel,
 * and get one 200 response, after which the connection is closed. WebSocket handlers get a
 * handshake first, then a client object plus a frame aggregator is placed at the end of the
 * pipeline before the handler is told of the connection. Any failure is logged and answered with
 * 500, which also closes the channel.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationRestRequestHandler
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.api.StationWebsocketRequestHandler
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.boundedScope
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.netty.websocket.WebSocketClientImpl
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RootHandler(private val scope: CoroutineScope,
                  private val hostApplication: ServicesServerHostApplication) : SimpleChannelInboundHandlerAdapter<FullHttpRequest>() {


  internal companion object {
    private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

    /**
     * 10 * 1024 * 1024 = 10485760 bytes; used both as the handshaker's frame payload limit and as
     * the WebSocket frame aggregator's limit.
     */
    internal const val maxContentLength: Int = 10 * 1024 * 1024

    /**
     * The body is empty, so Content-Length is always set to 0, which lets the client see the end
     * of the response before the connection closes.
     */
    private fun response(status: HttpResponseStatus): FullHttpResponse {
      val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status)
      response.headers().set(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes())
      return response
    }
  }

  /**
   * Empty WebSocket URL, no subprotocols and extensions disabled; only the frame payload size is
   * bounded.
   */
  private val factory = io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory("", null, false, maxContentLength)

  override fun messageReceived(context: ChannelHandlerContext, message: FullHttpRequest) {
    if (logger.isDebugEnabled) {
      logger.debug("Message received: $message")
    }

    val uri = URI.create(message.uri())

    val handler: StationServiceRequestHandler<*, *>? = hostApplication.getServiceForEndpoint(uri.path)
    // Built before the accept check so the handler can decide based on request data, not only on
    // the path.
    val httpContext = message.toContext()

    when {
      handler == null -> {
        logger.info("Handler for address ${uri.path} not found")
      }
      !handler.accept(httpContext) -> {
        logger.info("Handler for address ${uri.path} rejected the request")
      }
      else -> {
        // Catches only failures thrown synchronously, such as request decoding or handshaker
        // creation; work already launched in coroutines reports its own errors.
        try {
          when (handler) {
            is StationRestRequestHandler<*, *> -> {
              handleRest(context, message, handler)
            }
            is StationWebsocketRequestHandler<*, *> -> {
              handleWebsocket(context, message, handler)
            }
          }
        }
        catch (t: Throwable) {
          logErrorAndSendResponse(context, t, uri.toString())
        }
        // Returning here skips the 404 reply below, which is reached only when the handler is
        // missing or rejects the request.
        return
      }
    }

    context
      .writeAndFlush(response(HttpResponseStatus.NOT_FOUND).also {
        it.headers().add(StationConstants.stationFailureHeader, StationConstants.unknownEndpointValue)
      })
      .addListener(ChannelFutureListener.CLOSE)
  }

  /**
   * Every error response closes the channel once written, so a failed request never leaves the
   * connection open for reuse.
   */
  internal fun logErrorAndSendResponse(context: ChannelHandlerContext,
                                               throwable: Throwable,
                                               uri: String) {
    logger.error("Exception while handling a request to $uri", throwable)
    context
      .writeAndFlush(response(HttpResponseStatus.INTERNAL_SERVER_ERROR))
      .addListener(ChannelFutureListener.CLOSE)
  }

  private fun <Request, Response> handleRest(context: ChannelHandlerContext,
                                                         request: FullHttpRequest,
                                                         handler: StationRestRequestHandler<Request, Response>) {
    val content = request.content()
    // Decoding happens before the coroutine starts, so a malformed body fails inside
    // messageReceived's try block and gets a 500 from there.
    val requestData = content.readAllToArray()

    val codec = handler.metaInfo.codec

    val message = codec.decodeRequest(requestData)

    val ctx = request.toContext(context)

    val uri = request.uri()
    // Each request gets its own scope, built by boundedScope from the server scope and this
    // channel.
    val requestScope = context.channel().boundedScope(scope, "Request handler for $uri")

    requestScope.launch {
      try {
        // The handler method is an extension on the request context, so it is called inside
        // with(handler).
        val response = with(handler) { ctx.handleRequest(message) }
        val bytes = codec.encodeResponse(response)

        val httpResponse = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(bytes))
        // Content-Length matches the encoded bytes, e.g. a 42-byte encoding yields a header of 42.
        httpResponse.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.size)

        context.writeAndFlush(httpResponse).addListener(ChannelFutureListener.CLOSE)
      }
      catch (t: Throwable) {
        logErrorAndSendResponse(context, t, uri)
      }
    }
  }

  private fun <Request, Message> handleWebsocket(context: ChannelHandlerContext,
                                                             request: FullHttpRequest,
                                                             handler: StationWebsocketRequestHandler<Request, Message>) {

    val handshaker = factory.newHandshaker(request)
    if (handshaker == null) {
      // A null handshaker means the client asked for a WebSocket version the factory does not
      // support.
      io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(context.channel())
      return
    }
    else {
      if (!context.channel().isOpen) return

      val ctx = request.toContext()


      val codec = handler.metaInfo.codec

      val uri = request.uri()
      val clientScope = context.channel().boundedScope(scope, "Websocket handler for $uri")
      // Unconfined lets the handshake start at once on the calling event loop thread, before
      // messageReceived returns.
      clientScope.launch(Dispatchers.Unconfined) {
        // The client is added only after the handshake completes, so it receives WebSocket frames
        // rather than HTTP messages.
        handshaker
          .handshake(context.channel(), request)
          .awaitSuspend()

        val client = WebSocketClientImpl("handler for $uri", context.channel(), codec)

        context.pipeline().addLast(client)
        val messageChannelHandlerContext = context.pipeline().context(client)
        // The aggregator sits just before the client, so fragmented frames arrive at the client
        // already joined, up to maxContentLength.
        context.pipeline().addBefore(messageChannelHandlerContext.name(),
          "WebSocketFrameAggregator",
          WebSocketFrameAggregator(maxContentLength))

        handler.connected(clientScope, client, ctx)
      }
    }
  }

  /**
   * Only logs; the channel is neither closed nor answered here.
   */
  override fun exceptionCaught(ctx: ChannelHandlerContext?, cause: Throwable?) {
    logger.error("Exception in handler: ${cause?.message}", cause)
  }

}
