/*
 * Runs the stderr handling for an SSH agent deployment by feeding each stderr line of the process
 * to a DeployEverythingStderrCollector. The Windows-host flag and the redeploy message are shared
 * references, so whatever the collector detects stays visible to the caller.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class DeployEverythingCollectJob(
  private val command: SshProcess,
  private val environmentId: String,
  private val deploymentTarget: DeploymentTarget,
  private val isWindowsHost: AtomicBoolean,
  private val interactive: Boolean,
  private val shouldRedeployMessage: AtomicReference<String?>,
  private val deployer: SshToolboxAgentDeployer,
  private val variablesToSet: Map<String, String>,
) {
  suspend operator fun invoke() {
    // Suspends until the stderr flow completes.
    command
      .getErrorOutput()
      .collect(
        DeployEverythingStderrCollector(
          environmentId,
          deploymentTarget,
          isWindowsHost,
          interactive,
          shouldRedeployMessage,
          command,
          deployer,
          variablesToSet,
        )
      )
  }
}
