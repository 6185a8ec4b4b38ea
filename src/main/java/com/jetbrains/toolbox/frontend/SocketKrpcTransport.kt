package com.jetbrains.toolbox.frontend

import java.nio.ByteBuffer
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.SocketChannel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import org.tinylog.kotlin.Logger

/**
 * kRPC messages over a connected Unix domain socket between the backend and the UI process. Each
 * message is framed as one kind byte (0 text, 1 binary), a 4-byte length and the payload. The
 * transport's job is a child of [scope]'s; it ends when the peer closes the socket, and
 * [isAlive] turns false.
 */
class SocketKrpcTransport(scope: CoroutineScope, private val socket: SocketChannel, private val name: String) : KrpcTransport {
  override val coroutineContext: CoroutineContext =
    scope.coroutineContext + Job(scope.coroutineContext[Job]) + CoroutineName("kRPC transport: $name")

  private val incoming = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
  private val writeLock = Mutex()
  private val alive = MutableStateFlow(true)

  fun isAlive(): StateFlow<Boolean> = alive

  /** Starts reading the peer's messages; call once the services or the client are in place. */
  fun start() {
    launch(Dispatchers.IO) {
      try {
        while (true) {
          val header = readFully(5) ?: break
          val payload = readFully(header.getInt(1)) ?: break
          incoming.send(
            if (header.get(0) == TEXT) KrpcTransportMessage.StringMessage(payload.array().decodeToString())
            else KrpcTransportMessage.BinaryMessage(payload.array())
          )
        }
        Logger.info("kRPC transport $name: the peer closed the connection")
      }
      catch (t: Throwable) {
        Logger.warn(t, "kRPC transport $name failed")
      }
      finally {
        alive.value = false
        incoming.close()
        cancel()
      }
    }
  }

  private suspend fun readFully(size: Int): ByteBuffer? = runInterruptible {
    val buffer = ByteBuffer.allocate(size)
    while (buffer.hasRemaining()) {
      if (socket.read(buffer) < 0) return@runInterruptible null
    }
    buffer.flip()
    buffer
  }

  override suspend fun send(message: KrpcTransportMessage) {
    val (kind, payload) = when (message) {
      is KrpcTransportMessage.StringMessage -> TEXT to message.value.encodeToByteArray()
      is KrpcTransportMessage.BinaryMessage -> BINARY to message.value
      else -> error("Unknown kRPC message: $message")
    }
    val frame = ByteBuffer.allocate(5 + payload.size).put(kind).putInt(payload.size).put(payload).flip()
    writeLock.withLock {
      try {
        runInterruptible(Dispatchers.IO) {
          while (frame.hasRemaining()) socket.write(frame)
        }
      }
      catch (e: ClosedByInterruptException) {
        // The interrupt is runInterruptible's on cancelling this send (the UI process's connection ended):
        // a cancellation, not a failure to report.
        throw CancellationException("kRPC transport $name: the send was cancelled", e)
      }
    }
  }

  override suspend fun receive(): KrpcTransportMessage = incoming.receive()

  private companion object {
    const val TEXT: Byte = 0
    const val BINARY: Byte = 1
  }
}
