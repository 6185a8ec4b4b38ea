/*
 * Answers askpass prompts over a Unix domain socket. Construction binds a non-blocking server
 * channel at a fresh socket path. runInScope then starts a selector loop that accepts clients,
 * reads one message per readable event, splits it into session id and prompt, and emits it to a
 * shared flow. A child coroutine asks AskpassHandler for a reply, stores it in answers and
 * re-registers the connection for writing, so the loop writes the reply and closes. When the loop
 * job completes, the channels, selector and socket file are released, so the selector can serve
 * only one run.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.logPrefixContext
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey.OP_ACCEPT
import java.nio.channels.SelectionKey.OP_READ
import java.nio.channels.SelectionKey.OP_WRITE
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createParentDirectories
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import org.tinylog.kotlin.Logger

class AskpassSocketImpl(private val askpassHandler: AskpassHandler, wellKnownPaths: WellKnownPaths) {
  // Random separator between the session id and the prompt in incoming messages.
  val separator: String = UUID.randomUUID().toString()

  /**
   * The first eight characters of a random UUID keep the socket name short, and they also tag the
   * log prefix in runInScope.
   */
  private val socketUuid = UUID.randomUUID().toString().substring(0, 8)
  val socketPath: Path = UnixDomainSocketsUtil.run { wellKnownPaths.getSocketPath("s-$socketUuid") }.toNioPath().also { path ->
    // Remove a stale socket file before binding.
    path.createParentDirectories()
    if (Files.exists(path)) Files.delete(path)
  }
  private val serverSocketChannel = SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX).apply {
    configureBlocking(false)
    bind(UnixDomainSocketAddress.of(socketPath))
     if (OS.isUnix()) {
      Files.setPosixFilePermissions(socketPath, PosixFilePermissions.fromString("rwx------"))
    }
  }.also {
    Logger.debug("Server socket channel created for $socketPath")
  }
  private val selector: Selector = Selector.open()
  /**
   * Holds the reply text per connection. The handler coroutine writes to it and the selector loop
   * reads and removes entries, so it is a concurrent map.
   */
  private val answers = ConcurrentHashMap<SocketChannel, String>()

  init {
    // The server channel must be registered before the first select, or no connection is ever
    // accepted.
    serverSocketChannel.register(selector, OP_ACCEPT)
  }

  private data class RequestInput(
    val conn: SocketChannel,
    val sessionId: String,
    val full: String, val prompt: String,
  )

  fun runInScope(coroutineScope: CoroutineScope): Job {
    val requestsInputFlow = MutableSharedFlow<RequestInput>()

    val job = coroutineScope.launch(Dispatchers.IO + logPrefixContext("Unix socket $socketUuid")) {
      val buffer = ByteBuffer.allocate(16 * 1024)
      while (isActive) {
        Logger.trace("Going to select $socketPath")
        // A 2000 ms timeout wakes the loop even with no traffic, so isActive is rechecked at least
        // every two seconds after cancellation.
        val count = selector.select(2000)
        if (count <= 0) continue

        val iter = selector.selectedKeys().iterator()
        while (iter.hasNext()) {
          val key = iter.next()
          // Selected keys stay in the set until removed, so without this the same event would be
          // handled again after the next select.
          iter.remove()

          if (!key.isValid) continue

          if (key.isAcceptable) {
            val client = serverSocketChannel.accept()
            Logger.info("Accepted connection")
            client.configureBlocking(false)
            client.register(selector, OP_READ)
          }

          if (key.isReadable) {
            val conn = key.channel() as SocketChannel

            Logger.info("Started reading")
            // One buffer serves all connections, so it is cleared before each read, and only what
            // this single read returns is parsed.
            buffer.clear()
            // null from withTimeoutOrNull means the read did not finish in time
            val timedOut = withTimeoutOrNull(connectionTimeout) {
              runInterruptible {
                conn.read(buffer)
              }
              false
            } ?: true
            Logger.info("Finished reading, timed out: $timedOut")
            buffer.apply {
              // Before flip, position is the number of bytes the read stored.
              val length = position()
              val full = StandardCharsets.UTF_8.decode(flip()).toString()
              Logger.debug("Got prompt of length $length:\n$full")
              // For example, "abc" + separator + "Password:" splits into ["abc", "Password:"]. A
              // message with no separator, or with more than one, gives a different size and the
              // connection is dropped.
              val split = full.split(separator)
              if (split.size != 2) {
                Logger.warn("Got incorrect prompt: $full")
                conn.close()
                return@apply
              }
              val (sessionId, prompt) = split
              // The flow has no buffer, so emit suspends the loop until the collector takes the
              // request.
              requestsInputFlow.emit(RequestInput(conn, sessionId, full, prompt))
            }
          }

          if (key.isWritable) {
            val conn = key.channel() as SocketChannel
            // If the handler returned null, there is no entry, so nothing is written and the
            // client only sees the connection close.
            answers[conn]?.let {
              val bytes = it.toByteArray().let(ByteBuffer::wrap)
              while (bytes.hasRemaining()) {
                conn.write(bytes)
              }
            }
            answers.remove(conn)
            conn.close()
          }
        }
      }
    }

    /**
     * The collector is launched with job as its parent, so it is cancelled together with the
     * selector loop.
     */
    coroutineScope.launch(job) {
      requestsInputFlow.collect { (conn, sessionId, full, prompt) ->
        withContext(Dispatchers.IO) {
          askpassHandler.handleAskpass(sessionId, prompt)?.let {
            answers[conn] = it
          } ?: Logger.warn("Unhandled prompt:\n$full")

          // The channel is already registered with this selector, so this replaces its read
          // interest with write interest on the same key.
          conn.register(selector, OP_WRITE)
        }
      }
    }

    job.invokeOnCompletion {
      // The selector's keys include the server channel's key, so the server channel is closed here
      // as well as every client.
      selector.keys().toList().forEach { runCatching { it.channel().close() } }
      runCatching { serverSocketChannel.close() }
      runCatching { selector.close() }
      runCatching { Files.deleteIfExists(socketPath) }
    }

    return job
  }

  companion object {
    /**
     * Limits how long a single read on a client connection may take.
     */
    private val connectionTimeout = 1.seconds
  }
}
