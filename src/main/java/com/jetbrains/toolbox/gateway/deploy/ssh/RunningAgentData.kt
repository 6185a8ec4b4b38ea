/*
 * Pairs the running SSH agent process with its connection details.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.gateway.ssh.SshProcess

data class RunningAgentData(
  val agentCommand: SshProcess,
  val connectionDetails: ConnectionDetails
)
