/*
 * Serves HTTP over a Unix domain socket with Netty, and binds a fresh server whenever the socket
 * file vanishes. Each signal on serverAttemptFlow makes the collector bind a new server;
 * collectLatest cancels the previous one, and its finally block closes the channel and deletes the
 * socket and link files. The running flag turns true after binding and false when the channel
 * closes. While it is true, a watcher touches the socket file every minute and signals a new
 * attempt if the file is missing; scope cancellation also shuts down the event loop group.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.netty.util.NettyThreadFactory
import com.intellij.station.comms.common.netty.util.awaitSuspend
import com.intellij.station.comms.common.utils.StationConstants
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioDomainSocketChannel
import io.netty.channel.socket.nio.NioServerDomainSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.logging.LogLevel
import io.netty.handler.logging.LoggingHandler
import io.netty.util.AttributeKey
import java.nio.channels.spi.SelectorProvider
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import org.jetbrains.annotations.VisibleForTesting
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NettyServicesServerBase(
  internal val scope: CoroutineScope,
  internal val hostApplication: ServicesServerHostApplication
) {
  companion object {
    internal val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

    /**
     * Sets the mtime first, then checks existence, so a missing file surfaces as
     * NoSuchFileException, which the watcher below uses as its restart signal.
     */
    @Suppress("unused")
    @VisibleForTesting
    fun bumpModificationTime(path: Path) {
      val handle = path.toFile()
      val mtime = System.currentTimeMillis()
      handle.setLastModified(mtime)
      if (!Files.exists(path)) {
        throw NoSuchFileException(path.toString())
      }
    }

    /**
     * Each accepted channel stores its own RootHandler under this key, so code holding only the
     * channel can reach that handler.
     */
    val DEFAULT_HANDLER: AttributeKey<ChannelHandler> = AttributeKey.valueOf("default.channel.handler")

    /**
     * Shared by every instance and passed to each instance's thread factory.
     */
    private val serversCounter = AtomicInteger()
  }

  internal val runningStateFlow = MutableStateFlow(false)
  /**
   * With replay = 1, the attempt emitted in init is buffered and still delivered to the collector
   * launched after it; tryEmit cannot fail here because the replay slot absorbs it.
   */
  internal val serverAttemptFlow = MutableSharedFlow<Unit>(replay = 1)
  private val isRunning: StateFlow<Boolean> = runningStateFlow

  internal val eventLoop: MultiThreadIoEventLoopGroup =
    MultiThreadIoEventLoopGroup(3,
                                NettyThreadFactory("Netty Station Server", serversCounter),
                                NioIoHandler.newFactory(SelectorProvider.provider()))

  init {
    serverAttemptFlow.tryEmit(Unit)
    val endpoint = hostApplication.getBindAddress()
    val linkAddress = hostApplication.getAdditionalLinkAddress()
    val permissions = PosixFilePermissions.fromString("rwx------")
    logger.info("Starting services server on ${endpoint.path}")
    // Removes a socket file left by an earlier run, since binding a domain socket to an existing
    // path fails.
    Files.deleteIfExists(endpoint.path)
    // The event loop group outlives individual server attempts and is shut down only when the
    // scope is cancelled.
    scope.launch {
      try {
        awaitCancellation()
      }
      finally {
        eventLoop.shutdownGracefully().await()
      }
    }
    scope.launch {
      // On a new attempt, collectLatest cancels the running block and waits for its finally
      // cleanup before binding again, so two servers never race for the same path.
      serverAttemptFlow.collectLatest {
        val bootstrap = ServerBootstrap()
          .group(eventLoop)
          .channel(NioServerDomainSocketChannel::class.java)
          .handler(LoggingHandler(NettyServicesServerBase::class.java, LogLevel.INFO))
          .childHandler(object : ChannelInitializer<NioDomainSocketChannel>() {
            override fun initChannel(ch: NioDomainSocketChannel) {
              with(ch.pipeline()) {
                addLast(HttpServerCodec())
                addLast(HttpObjectAggregator(RootHandler.maxContentLength))
                // Each connection gets its own RootHandler instance.
                val defaultHandler = RootHandler(scope, hostApplication)
                addLast(defaultHandler)
                channel().attr(DEFAULT_HANDLER).set(defaultHandler)
              }
            }
          })
        var runningChannel: Channel? = null
        try {
          runningChannel = bootstrap.bind(endpoint).awaitSuspend()
          if (StationConstants.isLinux) {
            try {
              // Restricts the socket to its owner (rwx------).
              Files.setPosixFilePermissions(endpoint.path, permissions)
            }
            catch (ex: UnsupportedOperationException) {
              logger.debug("POSIX permissions are not supported", ex)
            }
            catch (ex: Exception) {
              // If the failure came from cancellation, this rethrows instead of logging it as an
              // error.
              ensureActive()
              logger.error("Unable to set station socket permissions:", ex)
            }
          }
          logger.info("Services server started")
          runningStateFlow.value = true
          // Fires on any close, including the one in the finally block below.
          runningChannel.closeFuture().addListener {
            logger.info("Services server shut down")
            runningStateFlow.value = false
          }
          if (linkAddress != null) {
            try {
              // createSymbolicLink fails when the link path exists, so a stale link is removed
              // first.
              Files.deleteIfExists(linkAddress.path)
              Files.createSymbolicLink(linkAddress.path, endpoint.path)
            }
            catch (ex: Exception) {
              logger.warn("Unable to create link ${linkAddress.path} -> ${endpoint.path}", ex)
            }
          }
          // Keeps the server up until the next attempt or scope cancellation.
          awaitCancellation()
        }
        finally {
          logger.info("Shutting down services server")
          runningChannel?.close()
          Files.deleteIfExists(endpoint.path)
          if (linkAddress != null) {
            Files.deleteIfExists(linkAddress.path)
          }
        }
      }
    }
    scope.launch {
      // collectLatest cancels the refresh loop as soon as running becomes false.
      runningStateFlow.collectLatest { running ->
        if (!running) return@collectLatest
        // keep the socket file fresh while the server runs; a vanished file triggers a new server attempt
        while (true) {
          delay(1.minutes)
          ensureActive()
          try {
            bumpModificationTime(endpoint.path)
          }
          catch (ex: NoSuchFileException) {
            // Emitting cancels the current server via the attempt collector; returning ends this
            // loop until running becomes true again.
            serverAttemptFlow.emit(Unit)
            return@collectLatest
          }
        }
      }
    }
  }
}
