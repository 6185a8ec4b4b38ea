/*
 * Captures the first inbound message of type T, or the first exception, into a CompletableFuture,
 * and removes itself from the pipeline so later traffic passes it by.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.util.ReferenceCountUtil
import java.util.concurrent.CompletableFuture

class SingleMessageFutureChannelInboundHandler<T : Any>(clazz: Class<T>) : SimpleChannelInboundHandlerAdapter<T>(clazz, autoRelease = false), AutoCloseable {
  val future = CompletableFuture<T>()
  override fun messageReceived(context: ChannelHandlerContext, message: T) {
    context.pipeline().remove(this)
    future.complete(message)
  }

  override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
    ctx.pipeline().remove(this)
    future.completeExceptionally(cause)
  }

  /**
   * Closes the handler, ensuring that the message received still releases any related resources if needed.
   */
  override fun close() {
    // Auto-release is off, so the message stays retained; releasing it on completion frees it
    // whether it has already arrived or arrives later.
    future.thenAccept(this::release)
  }

  private fun release(msg: Any?) {
    ReferenceCountUtil.release(msg)
  }
}
