/*
 * Wraps a Netty websocket channel as a typed client. Binary frames are decoded into requests and
 * queued for incomingMessages, responses are encoded and sent as binary frames, and pings are
 * answered with pongs. When the channel closes, the connected flag turns false and the queue
 * closes. Closing writes one close frame and then closes the channel.
 */
package com.intellij.station.comms.common.netty.websocket

import com.intellij.station.comms.common.api.Codec
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.netty.util.readAllToArray
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketCloseStatus
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class WebSocketClientImpl<Request, Response>(
  private val id: String,
  private val nettyChannel: Channel,
  private val codec: Codec<Request, Response>,
) : SimpleChannelInboundHandlerAdapter<WebSocketFrame>(), TypedWebsocketClient<Request, Response> {
  companion object {
    private val logger: Logger = LoggerFactory.getLogger(WebSocketClientImpl::class.java)
  }

  private val connectedStateFlow = MutableStateFlow(true)
  /**
   * The unlimited capacity means a send on this channel does not wait for a reader.
   */
  private val messagesChannel = kotlinx.coroutines.channels.Channel<Request>(kotlinx.coroutines.channels.Channel.UNLIMITED)

  init {
    // This runs however the channel closes, so collectors of isConnected and readers of
    // incomingMessages both see the end.
    nettyChannel.closeFuture().addListener {
      connectedStateFlow.value = false
      messagesChannel.close()
    }
  }

  override val isConnected: StateFlow<Boolean>
    get() = connectedStateFlow

  override val incomingMessages: ReceiveChannel<Request>
    get() = messagesChannel

  override suspend fun send(data: Response) {
    nettyChannel.writeAndFlush(BinaryWebSocketFrame(Unpooled.wrappedBuffer(codec.encodeResponse(data)))).awaitSuspend()
  }

  private val sentCloseMessage = AtomicBoolean()

  /**
   * getAndSet lets only the first call write a close frame, with CLOSE shutting the channel once
   * that write completes; any later call closes the channel directly.
   */
  private fun closeFuture(): ChannelFuture = if (!sentCloseMessage.getAndSet(true)) {
    nettyChannel.writeAndFlush(CloseWebSocketFrame(WebSocketCloseStatus.NORMAL_CLOSURE)).addListener(ChannelFutureListener.CLOSE)
  } else {
    nettyChannel.close()
  }

  override suspend fun close() {
    closeFuture().awaitSuspend()
  }

  override fun messageReceived(context: ChannelHandlerContext, frame: WebSocketFrame) {
    when (frame) {
      is PongWebSocketFrame -> Unit
      is PingWebSocketFrame -> context.channel().writeAndFlush(PongWebSocketFrame(frame.content().retain()))
      is BinaryWebSocketFrame -> {
        val data = frame.content().readAllToArray()
        try {
          // Only SerializationException is caught here, so an undecodable frame is logged and
          // dropped while the connection stays open.
          val parsed = codec.decodeRequest(data)
          runBlocking {
            messagesChannel.send(parsed)
          }
        } catch (ex: SerializationException) {
          logger.warn("Unable to deserialize data item in websocket connection $id", ex)
        }
      }
      is CloseWebSocketFrame -> {
        logger.info("Websocket ($id) closed: ${frame.statusCode()} ${frame.reasonText()}")
        messagesChannel.close()
        // Replies with a close frame unless one was already sent, and then the channel closes.
        closeFuture()
      }
      is TextWebSocketFrame -> logger.info("Unexpected text message in station websocket ($id): ${frame.text()}")
    }
  }
}
