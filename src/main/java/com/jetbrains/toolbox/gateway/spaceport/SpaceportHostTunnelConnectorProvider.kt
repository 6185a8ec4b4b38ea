/*
 * Forwards an IDE port from the remote host to a local socket through a relay web socket.
 * getForwardedConnection binds a local server socket on a free port, returns that port at once,
 * and starts a background loop in the handle's own scope. Each turn of the loop waits for a thin
 * client, fetches relay info, and opens a relay web socket. It then pumps bytes both ways until
 * either side fails, tears that attempt down, and retries after a delay of at most five seconds.
 * Closing the handle cancels its scope, which stops the loop.
 */
package com.jetbrains.toolbox.gateway.spaceport

import okio.ByteString.Companion.toByteString
import java.util.concurrent.atomic.AtomicLong
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Shared by all handles; the first handle gets id 8001, and the ids appear in log prefixes and
 * relay URLs.
 */
private val connectionIdCounter = AtomicLong(8000)


class SpaceportHostTunnelConnectorProvider(
    private val pluginScope: CoroutineScope,
    private val logger: Logger,
    private val userId: String,
    private val fetchRdConnectionInfo: suspend (String) -> RdConnectionInfo
) {

    // Protocol and remoteAddress are not used; each call makes a new handle that binds on
    // localAddress and only reports remotePort back.
    private inner class SpaceportHostTunnelConnector : HostTunnelConnector {
        override fun forwardIdePort(
            protocol: HostTunnelConnector.Protocol,
            remoteAddress: InetAddress,
            remotePort: Int,
            localAddress: InetAddress
        ): ForwardedConnectionHandle =
            SpaceportForwardedConnectionHandle(remotePort, localAddress)
    }

    fun createConnector(): HostTunnelConnector = SpaceportHostTunnelConnector()

    // Besides message 2, every 200th message sent from the client is logged at debug level.
    private val messagesCountLog = 200

    private inner class SpaceportForwardedConnectionHandle(
        private val remotePort: Int,
        private val localAddress: InetAddress
    ) : ForwardedConnectionHandle {
        /**
         * Taken once per handle, so all of its reconnect attempts share this id and differ only in
         * their attempt number.
         */
        private val connectionId = connectionIdCounter.incrementAndGet()
        private val connectionLogPrefix = "HostConnection($userId-$connectionId)"

        init {
            logger.info("$connectionLogPrefix: start")
        }

        /**
         * A child of the plugin scope's job on the IO dispatcher, since the socket calls block.
         * Cancelling the plugin scope cancels this scope, while close cancels only this handle.
         */
        private val hostConnectionScope = CoroutineScope(
            pluginScope.coroutineContext +
                    CoroutineName(connectionLogPrefix) +
                    Dispatchers.IO +
                    Job(pluginScope.coroutineContext.job)
        ).apply {
            this.logCancellationMessage(this@SpaceportHostTunnelConnectorProvider.logger, connectionLogPrefix)
        }

        override suspend fun getForwardedConnection(): ForwardedConnection {
            // Port 0 lets the system pick a free port, which is read back below as the port the
            // thin client connects to.
            val serverConnection = ServerSocketChannel.open().bind(InetSocketAddress(localAddress, 0))
            // Ties the server socket to the handle scope, so close or plugin shutdown releases the
            // port.
            hostConnectionScope.invokeOnCancellation {
                serverConnection.close()
            }

            val port = serverConnection.socket().localPort
            val connectionBroker = ThinClientConnectionBroker(logger, hostConnectionScope, port, serverConnection)
            logger.info("$connectionLogPrefix: socket for thinclient ${serverConnection.socket()}")

            // Runs detached from this call, so the caller gets the port before any client or relay
            // exists.
            hostConnectionScope.launch {
                var reconnectNumber = 0
                // Records the last attempt whose relay connected, which drives the back-off below.
                var lastSuccessfulConnectionNumber = reconnectNumber
                while (isActive) {
                    val connectionAttemptId = connectionId
                    val connectionNumber = reconnectNumber + 1
                    // With U as the userId, HostConnection(U-8001) becomes
                    // HostConnection(U-8001-2) for the second attempt.
                    val connectionAttemptLogPrefix = connectionLogPrefix.dropLast(1) + "-$connectionNumber)"
                    // Each attempt gets a child scope of the handle scope, so cancelling it ends
                    // only this attempt, while close still reaches it.
                    val connectionAttemptScope =
                        CoroutineScope(
                            hostConnectionScope.coroutineContext +
                                    CoroutineName(connectionAttemptLogPrefix) +
                                    Job(hostConnectionScope.coroutineContext.job)
                        )
                    try {
                        connectionAttemptScope.logCancellationMessage(logger, connectionAttemptLogPrefix)
                        val socket = waitForClientConnection(connectionAttemptScope, connectionAttemptLogPrefix, connectionBroker)
                        // Closing the accepted socket when the attempt scope is cancelled also
                        // unblocks a read in progress below.
                        connectionAttemptScope.invokeOnCancellation {
                            socket.close()
                        }

                        // Relay info is fetched afresh on every attempt, after a client has
                        // connected.
                        val connectionInfo = waitForRdConnection(connectionAttemptLogPrefix, fetchRdConnectionInfo)

                        // For example, attempt 1 of handle 8001 for user U adds U-8001-1 to the
                        // relay link.
                        val url = URI("${connectionInfo.relayLink}/$userId-$connectionAttemptId-$connectionNumber")
                        withRelayWebSocket(
                            logger = logger,
                            connectionLogPrefix = connectionAttemptLogPrefix,
                            connectionScope = connectionAttemptScope,
                            relayConnectUri = url,
                            relayToken = connectionInfo.relayAuthData,
                            delegate = object : WebSocketListener() {
                                override fun onMessage(webSocket: WebSocket, text: String) {
                                    logger.info("$connectionAttemptLogPrefix: unexpected message from relay '$text'")
                                }

                                // Binary frames from the relay are written straight to the thin
                                // client socket; text frames are only logged.
                                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                                    socket.write(bytes.asByteBuffer())
                                }
                            }
                        ) { webSocket ->
                            logger.info("$connectionAttemptLogPrefix: relay connected")
                            // Marks this attempt as successful once the relay is up, which brings
                            // the next delay down to one second.
                            lastSuccessfulConnectionNumber = connectionNumber
                            // Each read of up to 64 KiB from the thin client is sent as one binary
                            // frame.
                            val readBuffer = ByteBuffer.allocate(64 * 1024)
                            var messageFromClientNumber = 0
                            try {
                                while (isActive) {
                                    // A negative read count means the client closed its side, so
                                    // throwing ends this attempt and the loop reconnects.
                                    val eof = socket.read(readBuffer) < 0
                                    if (eof) {
                                        throw EOFException("$connectionAttemptLogPrefix: thinclient [${socket.hashCode()}] read eof")
                                    }
                                    // flip exposes the bytes just read for sending, and clear
                                    // afterwards readies the buffer for the next read.
                                    readBuffer.flip()
                                    val result = webSocket.send(readBuffer.toByteString())
                                    if (!result) error("$connectionAttemptLogPrefix: failed to send data to ws")
                                    readBuffer.clear()
                                    messageFromClientNumber++
                                    if (messageFromClientNumber == 2 || messageFromClientNumber % messagesCountLog == 0) {
                                        logger.debug("$connectionAttemptLogPrefix: messages sent from client $messageFromClientNumber")
                                    }
                                }
                            } catch (e: CancellationException) {
                                // Cancellation passes through unlogged, while other errors are
                                // logged and rethrown to end the attempt.
                                throw e
                            } catch (t: Throwable) {
                                logger.info(t,"$connectionAttemptLogPrefix: error reading from thinclient")
                                throw t
                            }
                        }
                    } catch (e: Throwable) {
                        // If the handle scope itself is cancelled, this rethrows and the loop
                        // stops; otherwise the attempt scope is cancelled with the failure as its
                        // cause.
                        ensureActive()
                        logger.info(e, "$connectionAttemptLogPrefix: connection failed with error")
                        connectionAttemptScope.cancel("relay handler completed: ${e.message}", e)
                    } finally {
                        // The attempt scope is always cancelled, closing the client socket, and
                        // its job is joined so the next attempt starts only after this one has
                        // finished.
                        connectionAttemptScope.cancel("relay handler completed")
                        // Cancellation is propagated, any other failure while joining is only logged
                        val joinResult = try {
                            Result.success(connectionAttemptScope.coroutineContext.job.join())
                        } catch (e: CancellationException) {
                            throw e
                        } catch (t: Throwable) {
                            Result.failure<Unit>(t)
                        }
                        joinResult.onFailure {
                            if (it !is CancellationException) logger.info(it, "$connectionAttemptLogPrefix: failed to complete connection")
                        }
                    }
                    // Back-off trace: if the relay connected on attempt 1, the delay is 1 - 1 + 1
                    // = 1 second. If attempts 1 to 4 fail before the relay connects, the delays
                    // are 2, 3, 4 and 5 seconds, and later failures stay at 5.
                    reconnectNumber++
                    // Back off longer after consecutive failed attempts, at most 5 seconds
                    val timeoutSeconds = min(reconnectNumber - lastSuccessfulConnectionNumber + 1, 5)
                    logger.info("$connectionAttemptLogPrefix: relay handler completed, will reconnect in $timeoutSeconds seconds")
                    delay(timeoutSeconds * 1000L)
                }
            }

            // Returns the local port for the thin client, paired with the remote IDE port.
            return ForwardedConnection(port, remotePort)
        }

        /**
         * Stops the reconnect loop and the current attempt, and the callback registered above
         * closes the server socket.
         */
        override fun close() {
            logger.info("$connectionLogPrefix: closing thinclient connection")
            hostConnectionScope.cancel("ForwardedConnection.close called")
        }


        /**
         * Waits on the IO dispatcher until the broker hands over a client for this attempt. The
         * socket is then put in blocking mode with Nagle's algorithm turned off.
         */
        private suspend fun waitForClientConnection(
            connectionAttemptScope: CoroutineScope,
            connectionLogPrefix: String,
            connectionBroker: ThinClientConnectionBroker
        ): SocketChannel {
            logger.info("$connectionLogPrefix: waiting for new connection attempt from the client on :${connectionBroker.port}")
            return withContext(Dispatchers.IO) {
                connectionBroker.accept(connectionAttemptScope).also { c ->
                    c.configureBlocking(true)
                    c.socket().tcpNoDelay = true
                    logger.info("$connectionLogPrefix: thin client connected to :${connectionBroker.port}")
                }
            }
        }
    }
}
