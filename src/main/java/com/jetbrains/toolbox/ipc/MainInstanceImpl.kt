/*
 * Runs the main-instance side of single-instance IPC over a Unix domain socket. One coroutine
 * polls a non-blocking server channel, reads each accepted request until EOF and answers with a
 * healthcheck response or the app's result for a secondary CLI request. A second coroutine
 * periodically rebinds the socket file if it vanished, then connects to itself as a secondary to
 * confirm its own pid answers. Both loops share serverSocket, which the self-check may replace,
 * and stopRequested, which ends both. tryGetServerChannel builds the channels, and startIpc
 * launches the loops.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import com.jetbrains.toolbox.withAppendedLogPrefix
import java.lang.management.ManagementFactory
import java.net.BindException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.createParentDirectories
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.Level

class MainInstanceImpl(
    private val logger: BootstrapLogger,
    private val pid: Long,
    serverChannel: ServerSocketChannel,
    private val socketPath: Path,
    private val socketTimeout: Duration,
    private val selfCheckInterval: Duration,
) : MainInstance {
  /**
   * Held atomically so the self-check can swap in a rebound channel while readLoop reads it;
   * readLoop compares its captured channel with the current one to tell a replaced socket from a
   * closed one.
   */
  private val serverSocket = AtomicReference(serverChannel)
  private val stopRequested = AtomicBoolean(false)
  private val incomingCount = AtomicLong(0L)
  private val outgoingSelfCheckCount = AtomicLong(0L)
  private val incomingSelfCheckCount = AtomicLong(0L)
  /**
   * Computed once at construction by looking for a jdwp agent among the JVM arguments; any failure
   * to read them counts as false.
   */
  private val isDebuggerAttachAllowed = try {
    val inputArguments = ManagementFactory.getRuntimeMXBean().inputArguments
    val isAttached = inputArguments.any {
      it.contains("-agentlib:jdwp")
    }
    if (isAttached) {
      logger.info("Debugger can be attached")
    }
    else {
      logger.info("Debugger can not be attached")
    }
    isAttached
  }
  catch (e: Throwable) {
    logger.warn(e, "Failed to check if debugger can be attached")
    false
  }

  // test only
  fun requestIpcStopTestOnly() {
    require(Build.isSNAPSHOT() || System.getenv("TEAMCITY_VERSION") != null)
    logger.info("stopping IPC")
    stopRequested.set(true)
  }

  // test only
  fun closeSocketTestOnly() {
    require(Build.isSNAPSHOT() || System.getenv("TEAMCITY_VERSION") != null)
    closeWithLoggingSafe(serverSocket.get())
  }

  /**
   * Logs and swallows close failures so exit hooks, the stop path and rebinding carry on.
   */
  private fun closeWithLoggingSafe(channel: ServerSocketChannel) {
    try {
      logger.info("Closing server socket")
      channel.close()
      logger.info("Closed server socket")
    }
    catch (exception: Throwable) {
      logger.error(exception, "Failed to close server socket")
    }
  }

  override fun startIpc(app: ToolboxApplication) {
    try {
      logger.info("Launching as the main instance, pid=$pid, socketPath=$socketPath")
      val scope = app.koin.scopeRegistry.rootScope.get<CoroutineScope>()
      val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
      // Removes the socket file on exit so no stale file remains at socketPath.
      exitTrigger.beforeExit {
        Files.deleteIfExists(socketPath)
      }
      // Each loop gets its own IO view limited to one task at a time, so neither loop waits on the
      // other's slot.
      scope.launch(Dispatchers.IO.limitedParallelism(1)) {
        readLoop(app)
      }
      scope.launch(Dispatchers.IO.limitedParallelism(1)) {
        runWeAreStillMainInstanceCheck(exitTrigger)
      }
    }
    catch (e: Throwable) {
      logger.error(e, "Failed to start IPC")
      throw e
    }
  }

  private suspend fun readLoop(app: ToolboxApplication) {
    logger.info("Listening for incoming connections on $socketPath")
    val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
    exitTrigger.beforeExit {
      closeWithLoggingSafe(serverSocket.get())
    }
    // One buffer serves every connection for both reading the request and writing the reply; it is
    // cleared before each handleOnce.
    val buf = ByteBuffer.allocate(16384)
    while (true) {
      if (stopRequested.get()) {
        closeWithLoggingSafe(serverSocket.get())
        return
      }
      val initialSocket = serverSocket.get()
      try {
        logger.trace("Checking for incoming connections")
        // accept on a non-blocking channel returns null when nothing is pending, so the loop polls
        // every 100 ms.
        initialSocket.accept().use { chan ->
          if (chan == null) {
            logger.trace("No incoming connections")
            delay(100.milliseconds)
            return@use
          }
          // The accepted channel is made non-blocking; reading relies on readUntilEof with
          // socketTimeout.
          chan.configureBlocking(false)
          withAppendedLogPrefix("I #${incomingCount.incrementAndGet()}") {
            logger.trace("Handling connection")
            try {
              buf.clear()
              handleOnce(buf, chan, app)
            }
            finally {
              logger.trace("Shutting down output")
              // Done in finally so the client sees EOF even when handling throws, before use
              // closes the channel.
              chan.shutdownOutput()
            }
          }
        }
      }
      catch (e: SocketException) {
        logger.warn(e, "Connection was most likely reset from the client side, skipping")
      }
      catch (e: ClosedChannelException) {
        // Same channel means the server socket itself is gone and the app exits; a different one
        // means the self-check replaced it, so listening continues.
        if (initialSocket == serverSocket.get()) {
          exitTrigger.exit("Channel is closed, stopping the instance")
        }
        else {
          logger.info("Original socket has closed, but we have a new one, continuing to listen")
        }
      }
      catch (e: CancellationException) {
        // The scope's end ends the loop; logged as a failed connection it spun on the cancelled delay.
        throw e
      }
      catch (e: Throwable) {
        logger.error(e, "Failed to handle incoming connection")
      }
    }
  }

  /**
   * Parse failures are logged and the connection gets no reply. A request carrying this process's
   * own pid is the self-check and is logged at TRACE; others at INFO.
   */
  private suspend fun handleOnce(buf: ByteBuffer, chan: SocketChannel, app: ToolboxApplication) {

    suspend fun reply(parsedMessage: IpcRequest, logLevel: Level) {
      // The cast holds because reply is called only from the HealthcheckRequest branch.
      val response = (parsedMessage as IpcRequest.HealthcheckRequest).getResponse(pid)
      // buf was cleared after reading, so the response starts at position 0 and flip limits the
      // write to its length.
      buf.put(response.message.encodeToByteArray())
      buf.flip()
      chan.writeOnce(buf) { logLevel.writeLn(it) }
    }

    val fullMessage = chan.readUntilEof(buf, socketTimeout) { logger.trace(it) }
    buf.clear()
    val parsedMessage = try {
      IpcRequest.parseMessage(fullMessage)
    }
    catch (e: IpcRequestParseException) {
      logger.warn(message = e.message)
      return
    }
    val isSecondary = parsedMessage.pid != pid
    val logLevel = if (isSecondary) {
      logger.info("Handling message from the secondary instance, pid: ${parsedMessage.pid}")
      Level.INFO
    }
    else {
      Level.TRACE
    }
    when (parsedMessage) {
      is IpcRequest.HealthcheckRequest -> {
        logLevel.writeLn("healthcheck request, pid: ${parsedMessage.pid}${if (!isSecondary) " (SELF)" else ""}")
        if (isSecondary) {
          reply(parsedMessage, logLevel)
        }
        else {
          // Prefixes incoming self-checks with IS #n, matching the OS #n prefix of the outgoing
          // self-check.
          withAppendedLogPrefix("IS #${incomingSelfCheckCount.incrementAndGet()}") {
            reply(parsedMessage, logLevel)
          }
        }
      }

      is IpcRequest.SecondaryCliRequest -> {
        logger.info("secondary instance CLI request, pid: ${parsedMessage.pid}")
        // The reply is encoded into the same 16384-byte buffer; put throws BufferOverflowException
        // if the encoded message is larger.
        val response = app.handleMessageFromSecondInstance(parsedMessage.isAgent, parsedMessage.args.toTypedArray())
        val message = response.message
        buf.put(message.encodeToByteArray())
        logger.warn(message = "'$message' '${message.length}")
        buf.flip()
        chan.writeOnce(buf) { logLevel.writeLn(it) }
      }

      is IpcRequest.HealthcheckResponse -> {
        // A response sent as a request gets no reply and skips the closing log.
        logger.warn(message = "unexpected request message, bluurredMessage=${parsedMessage.blurredMessage}")
        return
      }
    }

    if (isSecondary) {
      logger.info("Handled connection from the secondary instance, pid: ${parsedMessage.pid}")
      logger.trace("blurredMessage=${parsedMessage.blurredMessage}")
    }
  }

  /**
   * Any level other than INFO is written at trace.
   */
  private fun Level.writeLn(message: String) {
    when (this) {
      Level.TRACE -> logger.trace(message)
      Level.INFO -> logger.info(message)
      else -> logger.trace(message)
    }
  }

  /**
   * The first pass runs at once; later passes wait selfCheckInterval, including after a passed
   * check.
   */
  private suspend fun runWeAreStillMainInstanceCheck(exitTrigger: ExitTrigger) {
    logger.info("Running self-check routine, will ${if (isDebuggerAttachAllowed) "not " else ""}exit on failure")
    var previousException: Exception? = null
    var delayBeforeCheck = false
    while (true) {
      if (delayBeforeCheck) {
        delay(selfCheckInterval)
        delayBeforeCheck = false
      }
      if (stopRequested.get()) {
        logger.info("Self-check stop was requested, stopping it")
        return
      }
      if (!Files.exists(socketPath)) {
        logger.warn(message = "$socketPath: no longer exists, trying to become main instance again")
        // A missing socket file means this process no longer owns the path, so it binds again;
        // failure to bind ends the app.
        val reboundChannel = tryGetServerChannel(logger, socketPath)
        if (reboundChannel == null) {
          exitTrigger.exit("Failed to rebind as main instance, exiting")
        }
        // The new channel is published before the old one closes, so readLoop's
        // ClosedChannelException on the old channel finds a different current channel and keeps
        // listening.
        serverSocket.getAndSet(reboundChannel).also {
          closeWithLoggingSafe(it)
        }
      }
      withAppendedLogPrefix("OS #${outgoingSelfCheckCount.incrementAndGet()}") {
        val e = try {
          // Talks to its own socket as a secondary would; an answer with this pid proves this
          // process still serves the path.
          val secondary = SecondaryInstance(logger, pid, socketPath, socketTimeout)
          val mainInstancePid = secondary.getMainInstancePid(Level.TRACE)
          if (mainInstancePid == pid) {
            //all good, check passed
            previousException = null
            logger.trace("Self-check passed")
            return@withAppendedLogPrefix
          }
          val error = "Main instance pid changed to $mainInstancePid, that should not happen"
          logger.error(message = error)
          exitTrigger.exit(error)
        }
        catch (t: Throwable) {
          // The caught throwable becomes the value of e.
          t
        }
        // Errors and other non-Exception throwables end the app.
        if (e !is Exception) {
          logger.error(e, "Unrecoverable self-check failure, exiting")
          exitTrigger.exit("Main instance self-check failed")
        }
        // With a debugger allowed, IpcTimeoutException is not reported, since pauses can stall
        // replies; every other exception is.
        val isReal = !isDebuggerAttachAllowed || e !is IpcTimeoutException
        if (isReal) {
          // timeouts are not reported while a debugger can be attached
          if (e.javaClass == previousException?.javaClass) {
            logger.trace("Repeated self-check failure ${e::class.java.canonicalName}/${e.message}")
          }
          else {
            logger.warn(e, "Self-check failed")
          }
        }
        previousException = e
        if (stopRequested.get()) return@withAppendedLogPrefix
      }
      delayBeforeCheck = true
    }
  }

  companion object {
    /**
     * Returns a bound non-blocking channel, or null when the path is already in use or binding
     * fails otherwise. Missing Unix domain socket support is rethrown as
     * IpcUdsNotSupportedException.
     */
    fun tryGetServerChannel(logger: BootstrapLogger, socketPath: Path): ServerSocketChannel? {
      return try {
        logger.info("$socketPath: binding")
        val ssc = try {
          ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        }
        catch (e: UnsupportedOperationException) {
          throw IpcUdsNotSupportedException(e)
        }
        try {
          ssc.configureBlocking(false)
          socketPath.createParentDirectories()
          ssc.bind(UnixDomainSocketAddress.of(socketPath))
          logger.info("$socketPath: bound")
          if (OS.isLinux()) {
            val permissions600 = setOf(
              PosixFilePermission.OWNER_READ,
              PosixFilePermission.OWNER_WRITE
            )
            // On Linux, after binding, access to the socket file is limited to owner read and
            // write.
            Files.setPosixFilePermissions(socketPath, permissions600)
          }
        }
        catch (e: Throwable) {
          // Closes the half-built channel, attaching any close failure to the original error as
          // suppressed.
          runCatching { ssc.close() }.exceptionOrNull()?.let { e.addSuppressed(it) }
          throw e
        }
        ssc
      }
      catch (e: Throwable) {
        when (e) {
          is IpcUdsNotSupportedException -> {
            throw e
          }
          is BindException -> {
            logger.info("$socketPath: already in use (${e.message})")
          }
          else -> {
            logger.warn(e, "$socketPath: unexpected error during binding")
          }
        }
        null
      }
    }
  }
}
