/*
 * Accepts remote processes one at a time and, after a successful handshake, runs a kRPC server
 * over each process's streams. serve holds the mutex through the handshake and setup, so only one
 * connection is set up at once, and the handshake is told whether a live connection already
 * exists. A new successful client replaces the current one: the old server is asked to quit, gets
 * up to ten seconds to receive the reason, and is then cancelled. A failed handshake returns null,
 * and the whole process exits if that client asked for a redeploy. When a server's job completes,
 * the server is closed and is cleared from currentConnection only if it is still the current one.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.tinylog.kotlin.Logger

class RemoteToolboxServerImpl(
    private val krpcFactories: List<ToolboxRPCFactory<*>>,
    private val handshakeProcedure: HandshakeProcedure,
    private val exitTrigger: ExitTrigger,
    private val outerScope: CoroutineScope,
    private val selfSettings: StateFlow<SelfSettings>,
    private val clock: Clock,
    private val keepaliveTimeout: Duration = 20.seconds
) : RemoteToolboxServer {
    /**
     * The single live server. It is read and written only while holding connectionMutex, including
     * during cleanup after completion.
     */
    private var currentConnection: ToolboxKrpcServer? = null
    private val connectionMutex = Mutex()

    /**
     * Every server this instance builds shares this config, which serializes messages as JSON.
     */
    private val rpcServerConfig = rpcServerConfig {
        serialization {
            json()
        }
    }

    override suspend fun serve(process: RemoteToolboxProcess): Job? {
        return connectionMutex.withLock {
            Logger.info(
                "Serving ${process.address} with ${krpcFactories.size} RPCs, namely: ${
                    krpcFactories.mapNotNull {
                        it.clazz.simpleName
                    }
                }"
            )
            val res = handshakeProcedure.serverPart(
                process.reader, process.writer,
                concurrentConnection = currentConnection?.isActive ?: false
            )
            Logger.info("Handshake result: $res")
            if (res != HandshakeResult.Success) {
                Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")
                // Only a ClientFailure with redeploy set triggers shutdown. Other failures just
                // return null and leave the current connection running.
                if ((res as? HandshakeResult.ClientFailure)?.redeploy == true) {
                    Logger.info("Remote client requested server quit.")
                    currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
                    currentConnection?.waitUntilReasonReceived(10.seconds)
                    exitTrigger.exit("Requested by RPC client")
                }
                return null
            }

            // Ask the previous connection to quit and give it time to receive the reason
            currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
            currentConnection?.waitUntilReasonReceived(10.seconds)

            // Cancelling comes after the wait, so the old client can first learn why it is being
            // dropped.
            currentConnection?.cancel("Requested by RPC client")


            Logger.info("Constructing stream transport for ${process.address}")
            val transport = RemoteToolboxStreamTransportImpl(
                remoteToolboxProcess = process,
                outerScope = outerScope,
                eagerly = false,
                settingsFlow = selfSettings
            )
            Logger.info("Constructing kRPC server for ${process.address}")
            val server = ToolboxKrpcServer(
                rpcServerConfig,
                transport,
                krpcFactories,
                exitTrigger, clock, keepaliveTimeout
            )
            Logger.info("Starting RPC server for ${transport.address}")
            server.start()
            Logger.info("Started RPC server for ${transport.address}")

            // This coroutine only logs the client's quit reason and does not stop the server.
            outerScope.launch {
                val clientQuitRequestReason = server.quit.await()
                Logger.info("Client sent quit reason: $clientQuitRequestReason")
            }
            val job = server.coroutineContext.job
            // The callback runs outside the mutex, so cleanup launches a coroutine that takes the
            // lock again. The equality check keeps a replaced server from clearing its successor:
            // if server A is replaced by B, A's completion finds currentConnection == B and leaves
            // it alone.
            job.invokeOnCompletion {
                server.close()
                Logger.info("RPC server for ${transport.address} finished. Cleaning connection...")
                outerScope.launch {
                    connectionMutex.withLock {
                        if (currentConnection == server) {
                            currentConnection = null
                        }
                    }
                }
            }

            // This is assigned only after start returns, so a server whose start throws is never
            // recorded.
            currentConnection = server

            // The caller can join or cancel this job to follow the connection's lifetime.
            return job
        }


    }

}
