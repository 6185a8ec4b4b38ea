/*
 * Bridges Netty futures and channels into coroutines: awaiting suspends until the future's
 * listener fires, a channel gets a child scope cancelled on close, and a buffer's readable bytes
 * are copied out.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.util.concurrent.Future
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Job

suspend fun <T> Future<T>.awaitSuspend(): T = suspendCancellableCoroutine { continuation ->
  addListener { future ->
    if (future.isSuccess) {
      // Success resumes with the future's value, and failure resumes with its cause as the
      // exception.
      continuation.resume(this@awaitSuspend.get())
    } else {
      continuation.resumeWithException(future.cause())
    }
  }
}
suspend fun ChannelFuture.awaitSuspend(): Channel {
  (this as Future<Void>).awaitSuspend()
  return channel()
}

fun Channel.boundedScope(parentScope: CoroutineScope, name: String?): CoroutineScope {
  // The new Job is a child job, so cancelling the parent reaches this scope, while cancelling this
  // scope leaves the parent alone.
  val context = parentScope.coroutineContext + Job(parent = parentScope.coroutineContext.job)
  val clientScope = CoroutineScope(context + (name?.let { CoroutineName(it) } ?: EmptyCoroutineContext))
  closeFuture().addListener {
    clientScope.cancel("Channel closed")
  }
  return clientScope
}

fun ByteBuf.readAllToArray(): ByteArray {
  val result = ByteArray(this.readableBytes())
  // This moves the reader index past all copied bytes.
  this.readBytes(result)
  return result
}
