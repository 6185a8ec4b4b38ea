/*
 * Pairs an SSH connection's details with a callback to run when an environment is created from it.
 */
package com.jetbrains.toolbox.gateway.ssh.autocompletion

import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo

data class AutocompletionData(val info: SshConnectionInfo, val onCreate: (envName: String) -> Unit)
