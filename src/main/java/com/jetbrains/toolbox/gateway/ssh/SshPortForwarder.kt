/*
 * Creates connection handles for forwarding over an SSH process. Neither method connects anything
 * itself: each only builds a handle from its arguments, handing the SSH process and coroutine
 * scope through unchanged. Any connecting happens inside the handle classes.
 */
package com.jetbrains.toolbox.gateway.ssh

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

internal object SshPortForwarder {
    fun forwardPort(
        localAddress: InetAddress,
        remoteAddress: InetAddress,
        remotePort: Int,
        sshProcess: SshProcess,
        coroutineScope: CoroutineScope
    ): SshForwardedConnectionHandle {
        return SshForwardedConnectionHandle(
            localAddress,
            remoteAddress,
            remotePort,
            sshProcess,
            coroutineScope
        )
    }

    /**
     * Same as forwardPort, plus an auth token that may be null and is passed on as is.
     */
    fun forwardAgentConnection(
        localAddress: InetAddress,
        remoteAddress: InetAddress,
        remotePort: Int,
        authToken: String?,
        sshProcess: SshProcess,
        coroutineScope: CoroutineScope
    ): SshAgentConnectionHandle {
        return SshAgentConnectionHandle(
            localAddress,
            remoteAddress,
            remotePort,
            authToken,
            sshProcess,
            coroutineScope
        )
    }
}
