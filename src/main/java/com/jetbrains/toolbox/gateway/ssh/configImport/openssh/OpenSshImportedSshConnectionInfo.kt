/*
 * Presents a host alias and its config path as an SshConnectionInfo, with port 0 and no user name,
 * and asks for the system SSH configuration and agent.
 */
package com.jetbrains.toolbox.gateway.ssh.configImport.openssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

data class OpenSshImportedSshConnectionInfo(
    val myHost: String,
    override val sshConfigPath: String
) : SshConnectionInfo {
    override val host: String get() = myHost
    override val port get() = 0
    override val userName: String? get() = null
    override val shouldUseSystemConfiguration get() = true
    override val shouldUseSystemSshAgent get() = true
}
