/*
 * Serves one WebSocket channel after the handshake, passing incoming text to registered receivers
 * and writing text back on the same channel. Pings get pongs, while pongs and non-frame messages
 * are dropped. Close frames close the channel, and text goes to each receiver in turn. Any other
 * frame type is rejected. Whether a close frame or the channel going inactive comes first,
 * disconnectNotified makes receivers hear disconnected exactly once.
 */
package com.jetbrains.toolbox.network.httpServer.websocket

import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketFrame
import io.netty.util.ReferenceCountUtil

import java.nio.channels.ClosedChannelException

import org.tinylog.kotlin.Logger

class WebSocketProtocolHandler(private val channel: Channel) : ChannelInboundHandlerAdapter() {
  private val receivers = mutableListOf<WebsocketReceiver>()
  /**
   * Shared by closeFrameReceived and channelInactive so the second of the two does not notify
   * again.
   */
  private var disconnectNotified = false
  /**
   * Handed to the client factory so a receiver can reply; the write's future is not passed back to
   * the caller.
   */
  val outlet = object : WebsocketOutlet {
    override fun send(msg: String) {
      sendText(msg)
    }
  }

  fun registerReceiver(receiver: WebsocketReceiver) {
    receivers.add(receiver)
  }

  override fun channelRead(context: ChannelHandlerContext, message: Any) {
    // Dropped messages are released so reference-counted buffers do not leak.
    if (message !is WebSocketFrame || message is PongWebSocketFrame) {
      ReferenceCountUtil.release(message);
      return
    }

    when (message) {
      is PingWebSocketFrame -> {
        // The pong reuses the ping's content buffer, so ownership passes to that write and the
        // ping is not released separately.
        context.channel().writeAndFlush(PongWebSocketFrame(message.content()))
      }
      is CloseWebSocketFrame -> {
        closeFrameReceived(context.channel(), message)
      }
      is TextWebSocketFrame -> {
        try {
          // Every receiver gets the same text in registration order; if one throws, later ones are
          // skipped but finally still releases the frame.
          receivers.forEach { it.receive(message.text()) }
        }
        finally {
          if (message.refCnt() > 0) {
            message.release()
          }
        }
      }
      else -> {
        ReferenceCountUtil.release(message)
        // Binary and other frames are released first; the exception then reaches exceptionCaught,
        // which only logs it.
        throw UnsupportedOperationException("${message::class.java.name} frame types not supported")
      }
    }
  }

  fun sendFrame(message: ByteBuf, binary: Boolean): ChannelFuture {
    if (channel.isOpen) {
      return channel.writeAndFlush(if (binary) BinaryWebSocketFrame(message) else TextWebSocketFrame(message))
    }
    else {
      // A closed channel yields an already-failed future with ClosedChannelException instead of a
      // write.
      return channel.newFailedFuture(ClosedChannelException())
    }
  }

  fun sendText(message: String): ChannelFuture {
    // Kotlin's toByteArray encodes as UTF-8, as text frames require.
    return sendFrame(Unpooled.wrappedBuffer(message.toByteArray()), false)
  }

  private fun closeFrameReceived(channel: Channel, message: CloseWebSocketFrame) {
    // Set before close so the channelInactive that follows skips its own notification.
    disconnectNotified = true
    channel.close()
    message.release()
    receivers.forEach { it.disconnected() }
  }

  override fun channelInactive(context: ChannelHandlerContext) {
    if (!disconnectNotified) {
      disconnectNotified = true
      receivers.forEach { it.disconnected() }
    }
    super.channelInactive(context)
  }

  @Suppress("OVERRIDE_DEPRECATION")
  override fun exceptionCaught(context: ChannelHandlerContext, cause: Throwable) {
    // Exceptions are only logged; the channel stays open.
    Logger.warn(cause, "Caught exception during Http request processing")
  }
}
