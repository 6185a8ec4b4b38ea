/*
 * Lets subclasses handle inbound messages of type T through messageReceived, which channelRead0
 * forwards each one to; the constructors pass type and auto-release options to Netty's superclass.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler

abstract class SimpleChannelInboundHandlerAdapter<T : Any>: SimpleChannelInboundHandler<T> {
  constructor(clazz: Class<T>, autoRelease: Boolean) : super(clazz, autoRelease)
  constructor(): super()

  override fun channelRead0(ctx: ChannelHandlerContext, msg: T) {
    messageReceived(ctx, msg)
  }

  protected abstract fun messageReceived(ctx: ChannelHandlerContext, msg: T)
}
