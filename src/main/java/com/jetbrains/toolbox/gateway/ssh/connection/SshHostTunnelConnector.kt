/*
 * Implements HostTunnelConnector by handing each IDE port request to SshPortForwarder, so every
 * tunnel from one instance shares the SSH process and coroutine scope given at construction.
 */
package com.jetbrains.toolbox.gateway.ssh.connection

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

/**
 * Class of forwarding ports over SSH connection to remote
 * host.
 **/
class SshHostTunnelConnector(private val sshProcess: SshProcess,
                             private val globalCoroutineScope: CoroutineScope
) : HostTunnelConnector {

  /**
   * The protocol argument is not passed on, and forwardPort takes the local address first, then
   * the remote address and port.
   */
  override fun forwardIdePort(
          protocol: HostTunnelConnector.Protocol,
          remoteAddress: InetAddress,
          remotePort: Int,
          localAddress: InetAddress,
  ): ForwardedConnectionHandle = SshPortForwarder.forwardPort(localAddress, remoteAddress, remotePort, sshProcess, globalCoroutineScope)
}
