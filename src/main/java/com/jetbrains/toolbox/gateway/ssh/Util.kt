/*
 * Converts any SshConnectionInfo to an Endpoint; an object that already is an Endpoint comes back
 * unchanged and the alias is ignored.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.ssh.model.Endpoint

fun SshConnectionInfo.toEndpoint(alias: String? = null): Endpoint = (this as? Endpoint) ?:
  Endpoint(host, port, userName, alias, shouldUseSystemSshAgent, privateKeyPaths, sshConfigPath, privateKeys, sshConfig)
