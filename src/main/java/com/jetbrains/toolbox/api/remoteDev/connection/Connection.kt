package com.jetbrains.toolbox.api.remoteDev.connection

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector

/** Forwards ports of a remote host to this machine. */
fun interface HostTunnelConnector {
    enum class Protocol { TCP }

    fun isProtocolSupported(protocol: Protocol): Boolean = protocol == Protocol.TCP

    fun forwardIdePort(protocol: Protocol, remoteAddress: InetAddress, remotePort: Int, localAddress: InetAddress): ForwardedConnectionHandle
}

/** A forwarded port: [port] on this machine leads to [remotePort] on the host. */
data class ForwardedConnection(val port: Int, val remotePort: Int)

interface ForwardedConnectionHandle {
    suspend fun getForwardedConnection(): ForwardedConnection?
    fun close()
}

/** The streams of a running agent. */
data class AgentConnection(val inputStream: InputStream, val outputStream: OutputStream)

interface AgentConnectionHandle {
    suspend fun getAgentConnection(): AgentConnection
    suspend fun close()
}

/** Prepares and opens the thin client for a plugin's environments. */
interface ClientHelper {
    suspend fun prepareClient(environmentId: String, hostIdeVersion: String)
    fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?)
}

/** The tools of a plugin's environments. */
interface RemoteToolsHelper {
    suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String>
    suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String>
    suspend fun installRemoteTool(environmentId: String, hint: String): Boolean
}

/** The application's proxy settings. */
interface ToolboxProxySettings {
    fun getProxy(): Proxy?
    fun getProxyAuth(): ProxyAuth?
    fun getProxySelector(): ProxySelector?
    fun addProxyChangeListener(listener: Runnable)
    fun removeProxyChangeListener(listener: Runnable)
}

sealed interface ProxyAuth {
    data class Basic(val username: String, val password: String) : ProxyAuth
}
