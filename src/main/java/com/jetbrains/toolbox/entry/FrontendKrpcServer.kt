/*
 * Serves RPC to UI clients over a Unix domain socket. listen binds the socket, then runs an accept
 * loop that starts one child coroutine per connection. Each child wraps the connection in a
 * SocketKrpcTransport, builds a FrontendKrpcServer, lets registerRpc attach services, and starts
 * the transport. The child then waits for cancellation and tears everything down. A separate
 * coroutine closes the listening socket when the scope is cancelled.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.frontend.SocketKrpcTransport
import fleet.multiplatform.shims.runInterruptible
import java.net.StandardProtocolFamily
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.rpc.RpcServer
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.server.KrpcServer
import org.tinylog.kotlin.Logger

/**
 * Frontend rpc server
 *
 * @param config KRPC server config
 * @param transport KRPC transport
 */
class FrontendKrpcServer(config: KrpcConfig.Server, transport: KrpcTransport) :
    KrpcServer(config, transport) {

    /**
     * The SupervisorJob is a child of the transport's job, so RPC work ends with the transport,
     * while one failing child does not cancel its siblings.
     */
    val coroutineContext: CoroutineContext = SupervisorJob(parent = transport.coroutineContext.job)

    companion object {
        fun listen(
            scope: CoroutineScope,
            config: KrpcConfig.Server,
            registerRpc: (RpcServer, CoroutineContext) -> Unit,
        ): ServerSocketChannel {
            val socketAddress = FrontendConstants.socketAddress
            // Binding fails if a socket file is left at the path, so any stale one is removed
            // first.
            Files.deleteIfExists(socketAddress.path)
            val socket = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            socket.bind(socketAddress)
            scope.launch(CoroutineName("FrontendKrpcServer accept loop")) {
                try {
                    while (true) {
                        // An interrupt during this blocking accept surfaces as
                        // ClosedByInterruptException, which ends the loop with a log line rather
                        // than an error.
                        val connection: SocketChannel = runInterruptible(Dispatchers.IO) { socket.accept() }
                        val uiClient = connection.remoteAddress.toString()
                        Logger.info("New frontend connection from $uiClient")
                        // Each connection runs in its own coroutine, so the loop returns to accept
                        // at once.
                        scope.launch(CoroutineName("FrontendKrpcServer for $uiClient")) {
                            coroutineScope {
                                val transport = SocketKrpcTransport(this, connection, "UI client $uiClient")
                                val server = FrontendKrpcServer(config, transport)
                                // Services are registered before the transport is started, so they
                                // are in place before it runs.
                                registerRpc(server, server.coroutineContext)
                                transport.start()
                                try {
                                    awaitCancellation()
                                } finally {
                                    // Teardown order: stop the RPC server, cancel its service
                                    // jobs, then close the socket.
                                    server.close()
                                    server.coroutineContext.cancel()
                                    connection.close()
                                    Logger.info("Frontend connection from $uiClient ended")
                                }
                            }
                        }
                    }
                } catch (_: ClosedByInterruptException) {
                    Logger.info("Frontend accept loop stopped via interrupt")
                }
            }
            // Closes the server socket once the scope is cancelled
            scope.launch {
                try {
                    awaitCancellation()
                } finally {
                    socket.close()
                }
            }

            return socket
        }
    }
}
