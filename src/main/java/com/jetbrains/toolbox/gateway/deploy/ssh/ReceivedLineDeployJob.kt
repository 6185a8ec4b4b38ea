/*
 * Reacts to one received line by logging it and asking the deployer to send the deploy script in
 * command mode.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.gateway.ssh.SshProcess
import java.util.concurrent.atomic.AtomicBoolean
import org.tinylog.kotlin.Logger

class ReceivedLineDeployJob(
  private val line: String,
  private val deployer: SshToolboxAgentDeployer,
  private val isWindowsHost: AtomicBoolean,
  private val command: SshProcess,
  private val variablesToSet: Map<String, String>,
) {
  suspend operator fun invoke() {
    Logger.debug("Received: $line --> sending deploy script")
    // The Windows flag is read at call time, so a detection made before this call is passed on.
    deployer.deployInCommandMode(
      isWindowsHost = isWindowsHost.get(),
      command = command,
      variablesToSet = variablesToSet,
    )
  }
}
