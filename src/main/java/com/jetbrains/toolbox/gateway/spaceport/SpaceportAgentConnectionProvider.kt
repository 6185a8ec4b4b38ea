package com.jetbrains.toolbox.gateway.spaceport

import java.util.concurrent.atomic.AtomicLong
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.common.io.bytes
import com.jetbrains.toolbox.gateway.spaceport.utils.Once
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

private val connectionIdCounter: AtomicLong = AtomicLong(7000L)

/**
 * Returns the first stack frame from this package, or null if there is none.
 */
private fun Throwable.washedStacktrace() : String? {
   return stackTrace.firstOrNull {
      it.className.contains("com.jetbrains.toolbox.gateway.spaceport")
   }?.toString()
}

/**
 * AgentConnectionProvider implementation for Spaceport project type.
 * Handles creation and lifecycle management of agent connections to Spaceport workspaces,
 * deploys Toolbox Agent and establishes tunnels via WebSocket to TBA.
 * [userId] is part of the connection id and of the relay link.
 * [pluginScope] is used to start coroutines for connection handling.
 */
class SpaceportAgentConnectionProvider(
    private val pluginScope: CoroutineScope,
    private val agentProvider: AgentDistributionProvider,
    private val logger: Logger,
    private val userId: String,
    private val fetchRdConnectionInfo: suspend (String) -> RdConnectionInfo
) {
    companion object {
        private const val tbaRedeployFlagMsg = "tba.redeploy."
        private const val tbaUrlMsg = "tba.url."
        private const val tbaDeployMsg = "tba.deploy."
        private const val tbaShaMsg = "tba.sha256."
    }

    private val increasedPipeSize = 1024 * 64

    // Only one agent connection at a time holds this lock; its owner is the connection log prefix.
    private val reconnectionLock = Mutex()


    fun createAgentConnection(redeploy: Boolean) = object : AgentConnectionHandle {
        private val connectionId: Long = connectionIdCounter.incrementAndGet()
        private val connectionLogPrefix = "TbaConnection($userId-$connectionId)"

        // Create a scope for this connection context.
        // We create it as a child of the plugin scope, so that cancellation will propagate to child scopes.
        private val agentConnectionScope = CoroutineScope(
            pluginScope.coroutineContext + // use the plugin's context
                    CoroutineName(connectionLogPrefix) + // set the scope name for traceability
                    Dispatchers.IO + // use the IO dispatcher to avoid blocking the UI thread
                    Job(pluginScope.coroutineContext.job) // create a new job linked to the plugin's job
        )

        init {
            agentConnectionScope.logCancellationMessage(
                logger,
                connectionLogPrefix
            )
        }

        // Initialize piped streams, each closed when the connection scope is cancelled
        private val agentOutput = PipedOutputStream().also { agentConnectionScope.closeOnCancellation(it) }
        // PipedInputStream has a 1 KiB buffer by default. 64 KiB lets the relay write larger
        // bursts before the writer thread blocks.
        private val clientInput = PipedInputStream(agentOutput, increasedPipeSize).also { agentConnectionScope.closeOnCancellation(it) }

        private val clientOutput = PipedOutputStream().also { agentConnectionScope.closeOnCancellation(it) }
        private val clientReaderInput = PipedInputStream(clientOutput, increasedPipeSize).also { agentConnectionScope.closeOnCancellation(it) }
        private val clientReader = clientReaderInput.bufferedReader().also { agentConnectionScope.closeOnCancellation(it) }

        private val closeOnce = Once<Unit> {
            try {
                // NonCancellable lets close finish even if the caller is cancelled. withContext
                // also waits for the launched child, so close returns only after the one-second
                // delay and the unlock.
                withContext(pluginScope.coroutineContext + NonCancellable) {
                    launch {
                        // Release the lock some time after the scope has been cancelled.
                        delay(1000) // wait for the scope to be cancelled
                        // Mutex.unlock with an owner throws if that owner does not hold the lock,
                        // so ownership is checked first and a mismatch is only logged.
                        if (reconnectionLock.holdsLock(connectionLogPrefix))
                            reconnectionLock.unlock(connectionLogPrefix)
                        else
                            logger.warn { "$connectionLogPrefix: reconnectionLock is not held by current AgentConnectionHandle" }
                    }

                    agentConnectionScope.cancel("AgentConnectionHandle.close called")
                    // Join waits for connectionHandler and the cancellation handlers, so the pipes
                    // are closed before close returns.
                    agentConnectionScope.coroutineContext.job.join()
                }
            } catch (t: Throwable) {
                logger.error(t, "$connectionLogPrefix: AgentConnectionHandle.close failed with [${t::class.simpleName}] ${t.message}")
                // The failure is logged and rethrown; the finally still logs completion.
                throw t
            } finally {
                logger.info("$connectionLogPrefix: AgentConnectionHandle.close completed")
            }
        }

        override suspend fun getAgentConnection(): AgentConnection {
            try {
                logger.info("$connectionLogPrefix: start")
                // The lock is held past this method and released only from close. A second
                // handle's getAgentConnection suspends here until the previous handle is closed
                // plus about one second.
                reconnectionLock.lock(connectionLogPrefix)

                // Wait until the RD connection info is available
                val connectionData = waitForRdConnection(connectionLogPrefix, fetchRdConnectionInfo)

                agentConnectionScope.launch {
                    try {
                        // launch connection handler in the background
                        connectionHandler(

                            agentConnectionScope,
                            connectionLogPrefix,
                            connectionData,
                            agentOutput,
                            clientReader
                        )
                    } catch (t: Throwable) {
                        // swallow CancellationException, we don't need this info in logs
                        when {
                            // The CancellationException case is checked first. The isActive check
                            // therefore only separates real handler failures from errors raised
                            // after cancellation.
                            t is CancellationException -> { /* no-op */ }
                            // if we're still active, it means that connectionHandler itself failed, which is an error we want to log
                            isActive -> logger.info(
                                "$connectionLogPrefix: connectionHandler failed with ${t::class.simpleName}: ${t.message}\n\tat ${t.washedStacktrace()}"
                            )
                            // if we're not active, it means that the scope was cancelled -> we shouldn't log this as an error
                            else -> logger.debug(
                                t,
                                "$connectionLogPrefix: connectionHandler failed with [${t::class.simpleName}] ${t.message}\n\tat ${t.washedStacktrace()}"
                            )
                        }
                    } finally {
                        logger.info("$connectionLogPrefix: connectionHandler completed")
                        // Cancelling the scope closes all four pipes and the reader. The client
                        // then reads EOF from clientInput instead of blocking forever.
                        agentConnectionScope.cancel("connectionHandler completed")
                    }
                }

                return AgentConnection(clientInput, clientOutput)
            } catch (t: Throwable) {
                // Cancelling here closes the pipes if the wait for connection data or the launch
                // fails.
                agentConnectionScope.cancel("AgentConnectionHandle.getAgentConnection failed with [${t::class.simpleName}] ${t.message}")
                throw t
            }
        }

        override suspend fun close() {
            logger.info("$connectionLogPrefix: AgentConnectionHandle.close called")
            closeOnce.invoke()
        }

        private suspend fun connectionHandler(
            agentConnectionScope: CoroutineScope,
            connectionLogPrefix: String,
            connectionData: RdConnectionInfo,
            agentOutput: OutputStream,
            clientReader: BufferedReader
        ): Unit = withContext(Dispatchers.IO) {
            // The relay path ends in "userId-connectionId", for example ".../u1-3" for this user's
            // third handle.
            val uri = URI("${connectionData.toolboxAgentRelayLink}/$userId-$connectionId")
            val toolboxAgentRelayAuthData = connectionData.toolboxAgentRelayAuthData!!
            val agentToClient = object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Each text frame is passed through as UTF-8 bytes without framing. Messages
                    // arrive at clientInput in the order they were received.
                    agentOutput.write(text.toByteArray())
                    agentOutput.flush()
                }

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    // The agent side is text-only. Binary frames go only from here to the relay,
                    // during deployment.
                    error("$connectionLogPrefix: unexpected binary frame from agent")
                }
            }

            withRelayWebSocket(logger, connectionLogPrefix, agentConnectionScope, uri, toolboxAgentRelayAuthData, agentToClient) { relayWebSocket ->
                logger.info("$connectionLogPrefix TB -> Relay: Deploying TBA, redeploy=$redeploy")
                deployToolboxAgent(connectionLogPrefix, relayWebSocket, redeploy)

                // Now we are ready to start data tunnel
                logger.info("$connectionLogPrefix TB -> Relay: Starting to transmit data")
                var firstMessageReceived = false
                try {
                    while (true) {
                        // A null result means clientOutput was closed or the scope was cancelled.
                        // That ends the tunnel and, through the finally in getAgentConnection,
                        // cancels the whole connection scope.
                        val msg = clientReader.readLine()
                        if (msg == null) {
                            logger.info("$connectionLogPrefix TB -> Relay: TB EOF")
                            break
                        }
                        if (!firstMessageReceived) {
                            logger.info("$connectionLogPrefix TB -> Relay: First message received from TB")
                        }
                        // readLine strips the line terminator, so it is added back for the agent.
                        // A false result drops this line, but the loop keeps reading.
                        if (!relayWebSocket.send("$msg\n")) {
                            logger.info("$connectionLogPrefix TB -> Relay: Failed to send message to Relay")
                        }
                        if (!firstMessageReceived) {
                            logger.info("$connectionLogPrefix TB -> Relay: First message sent to Relay")
                            firstMessageReceived = true
                        }
                    }
                } finally {
                    logger.info("$connectionLogPrefix TB -> Relay: completed")
                }
            }
        }
    }

    /**
     * Deploys Toolbox Agent to the target environment by sending it through WebSocket connection.
     *
     * @param connectionLogPrefix For logging purposes
     * @param relayWebSocket WebSocket connection to relay
     * @param redeploy Whether this is a redeployment attempt
     */
    private suspend fun deployToolboxAgent(connectionLogPrefix: String, relayWebSocket: WebSocket, redeploy: Boolean) {
        val arch = Arch.X64

        val distribution = agentProvider.getAgentDistribution(OS.Linux, arch, true)
        if (distribution == null) {
            // Here distribution is always null, so both messages end in "null".
            logger.error("$connectionLogPrefix: Failed to get Toolbox Agent distribution - $distribution")
            error("Failed to get Toolbox Agent distribution - $distribution")
        }

        // A non-file distribution is fetched by the agent itself. Only the redeploy flag and the
        // URL are sent, as two binary frames in that order.
        if (distribution.uri.scheme != "file") {
            logger.debug("$connectionLogPrefix: Passing redeploy=$redeploy to Toolbox Agent")
            relayWebSocket.send("$tbaRedeployFlagMsg$redeploy".toByteArray().toByteString())

            logger.debug("$connectionLogPrefix: Deploying Toolbox Agent from the link: ${distribution.uri}")
            relayWebSocket.send("$tbaUrlMsg${distribution.uri}".toByteArray().toByteString())
            return
        }

        val agentPath = Paths.get(distribution.uri)

        val size: Long = Files.size(agentPath)
        val agentInputStream = Files.newInputStream(agentPath).buffered()
        logger.debug("$connectionLogPrefix: Agent file path: $agentPath")

        uploadToolboxAgent(connectionLogPrefix, relayWebSocket, agentInputStream, size, distribution)
    }

    private suspend fun uploadToolboxAgent(
        connectionLogPrefix: String,
        relayWebSocket: WebSocket,
        inputStream: BufferedInputStream,
        contentLength: Long?,
        distribution: DistributionInfo
    ) {
        // The stream opened in deployToolboxAgent is closed here, including when an upload frame
        // fails.
        inputStream.use { inputStream ->
            logger.debug("$connectionLogPrefix: ToolboxAgent deploy started")
            // The header announces the byte count before any chunk. A null length is sent as 0.
            relayWebSocket.send("$tbaDeployMsg${contentLength ?: 0}".toByteArray().toByteString())

            val bufferSize = 1024 * 1024 // 1 MiB
            var bytesRead: Int
            val buffer = ByteArray(bufferSize)

            var totalBytesRead = 0

            var setResult = false

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // The buffer is reused on the next read, so the frame must not share it.
                // ByteString.of copies the bytesRead range.
                setResult = relayWebSocket.send(buffer.toByteString(0, bytesRead))

                // wait until the WebSocket queue drains below the buffer size
                while (relayWebSocket.queueSize() > bufferSize) {
                    delay(10)
                }

                totalBytesRead += bytesRead
                if (!setResult) {
                    logger.error("$connectionLogPrefix: Failed to upload toolbox agent")
                    error("Failed to send toolbox upload frame")
                }

                if (contentLength != null) {
                    // For example, 3 MiB sent of 12 MiB logs "25.0". The decimal separator follows
                    // the default locale.
                    val percentageUploaded = String.format("%.1f", 100f * totalBytesRead / contentLength)
                    logger.trace("Sent $percentageUploaded%")
                } else {
                    logger.trace("Sent ${totalBytesRead.bytes.toString(2)}")
                }
            }

            logger.debug("$connectionLogPrefix: ToolboxAgent deploy finished")
            // The checksum frame is sent only after every chunk was accepted into the send queue.
            relayWebSocket.send("$tbaShaMsg${distribution.sha256}".toByteArray().toByteString())
        }
    }
}
