/*
 * Reaches ports inside a Docker container through the host ports Docker has already published for
 * them, rather than opening a tunnel. Both handles read the container's port bindings through
 * inspectContainer each time a connection is requested. The IDE handle only reports the matching
 * host port. The agent handle also opens a loopback socket to that port, retrying on failure, and
 * hands over the socket's streams.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.docker.DockerEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds

/**
 * forwardIdePort and forwardAgentPort only build handles, and no Docker call happens until a
 * handle is asked for a connection.
 */
data class DockerPortBindingConnector(
    private val dockerEngine: DockerEngine,
    private val containerId: String,
    private val coroutineScope: CoroutineScope
) : HostTunnelConnector {

    class DockerPortBindingHandle(
        private val dockerEngine: DockerEngine,
        private val containerId: String,
        private val remotePort: Int
    ) : ForwardedConnectionHandle {

        override suspend fun getForwardedConnection(): ForwardedConnection = withContext(Dispatchers.IO) {
            val container = dockerEngine.inspectContainer(containerId)

            // Takes the first exposed port whose number equals remotePort and throws if none
            // matches, because a port that Docker has not published cannot be reached this way.
            val exposedPortToBindings = container.networkSettings.ports.entries
                .firstOrNull { it.key.port == remotePort }
                ?: error("Binding of the port $remotePort not found, while dynamic port forwarding is not supported for Docker containers")

            // Only the first host binding is used, so if container port 8080 is bound to host
            // ports 32768 and 32769 the result is ForwardedConnection(32768, 8080).
            val bindingPort = exposedPortToBindings.value.firstOrNull()
                ?: error("Exposed container port ${exposedPortToBindings.key.port} is not bound to any host port")

            ForwardedConnection(bindingPort.port, remotePort)
        }

        /**
         * Nothing is held open, so closing has nothing to release.
         */
        override fun close() = Unit
    }

    class DockerAgentPortBindingHandle(
        private val dockerEngine: DockerEngine,
        private val coroutineScope: CoroutineScope,
        private val containerId: String,
        private val remotePort: Int
    ) : AgentConnectionHandle {

        override suspend fun getAgentConnection(): AgentConnection = withContext(Dispatchers.IO) {
            val container = dockerEngine.inspectContainer(containerId)

            val exposedPortToBindings = container.networkSettings
                .ports
                .entries
                .firstOrNull { it.key.port == remotePort }
                ?: error("Binding of the port $remotePort not found, while dynamic port forwarding is not supported for Docker containers")

            val bindingPort = exposedPortToBindings.value.firstOrNull()
                ?: error("Exposed container port ${exposedPortToBindings.key.port} is not bound to any host port")

            // After failed attempts 0 to 5 the loop waits 1, 2, 4, 8, 16 and 32 seconds, so a port
            // that never accepts gives up after about 63 seconds of delays.
            val attempts = 6
            val baseDelay = 1.seconds
            var socket: Socket? = null

            // Retry connecting to the bound host port with exponential backoff
            for (a in 0 until attempts) {
                try {
                    val currentAttemptSocket = Socket()
                    socket = try {
                        currentAttemptSocket.connect(
                            InetSocketAddress(
                                InetAddress.getLoopbackAddress(),
                                bindingPort.port
                            )
                        )
                        currentAttemptSocket
                    } catch (e: IOException) {
                        // A socket whose connect failed is closed at once, so no attempt leaves an
                        // open descriptor behind.
                        currentAttemptSocket.close()
                        null
                    }
                    if (socket != null) break
                } catch (e: Exception) {
                }

                delay(baseDelay * 2.0.pow(a))
            }

            // socket is still null only when every attempt failed, and this turns that case into
            // an IllegalStateException.
            checkNotNull(socket) { "Could not connect socket to bound port" }

            val inputStream = socket.getInputStream()
            val outputStream = socket.getOutputStream()

            // The socket is not closed here; its streams go to the AgentConnection, and this
            // handle's close does nothing.
            AgentConnection(inputStream, outputStream)
        }

        override suspend fun close() = Unit
    }

    /**
     * Every protocol is accepted, and forwardIdePort ignores both addresses, because Docker fixes
     * the binding and only the port number selects it.
     */
    override fun isProtocolSupported(protocol: HostTunnelConnector.Protocol): Boolean = true

    override fun forwardIdePort(
        protocol: HostTunnelConnector.Protocol,
        remoteAddress: InetAddress,
        remotePort: Int,
        localAddress: InetAddress
    ): ForwardedConnectionHandle {
        return DockerPortBindingHandle(dockerEngine, containerId, remotePort)
    }

    fun forwardAgentPort(remotePort: Int): AgentConnectionHandle {
        return DockerAgentPortBindingHandle(dockerEngine, coroutineScope, containerId, remotePort)
    }

}
