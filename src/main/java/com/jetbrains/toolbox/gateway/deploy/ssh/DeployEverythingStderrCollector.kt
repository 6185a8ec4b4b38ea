package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/** A collector for the stderr handling in the startAgent function. */
class DeployEverythingStderrCollector(
  private val environmentId: String,
  private val deploymentTarget: DeploymentTarget,
  private val isWindowsHost: AtomicBoolean,
  private val interactive: Boolean,
  private val shouldRedeployMessage: AtomicReference<String?>,
  private val command: SshProcess,
  private val deployer: SshToolboxAgentDeployer,
  private val variablesToSet: Map<String, String>,
) : FlowCollector<String> {
  override suspend fun emit(line: String) {
    // Lines matching uselessSshDebugLineRegex are dropped before logging and before any check
    // below.
    if (uselessSshDebugLineRegex.matches(line)) return

    Logger.debug("$environmentId STDERR: $line")

    // In auto mode, if the remote server is running Windows
    // redeploy the server in interactive mode to avoid using sh script
    if (
      deploymentTarget == DeploymentTarget.AUTO &&
        line.startsWith("debug1: Remote protocol") &&
        line.contains("remote software version OpenSSH_for_Windows")
    ) {
      Logger.info("$environmentId: Detected Remote Windows OS")
      isWindowsHost.set(true)
      // Closing input ends the non-interactive run; the message set here records why it stopped.
      if (!interactive) {
        shouldRedeployMessage.set(
          "Detected remote Windows OS. Should redeploy Toolbox Agent in interactive mode."
        )
        command.closeInput()
        return
      }
    }

    // In interactive mode, the initial script is sent when the shell or mux session request shows
    // up in the debug output.
    if (
      interactive &&
        (line.startsWith("debug2: shell request accepted ") ||
          line.startsWith("debug1: mux_client_request_session"))
    ) {
      // Failures are logged, not rethrown, so stderr collection continues; a CancellationException
      // is rethrown without logging.
      try {
        deployer.deployInInteractiveMod(
          isWindowsHost.get(),
          isCmd = true,
          command,
          variablesToSet,
        )
      } catch (ex: Throwable) {
        if (ex is CancellationException) throw ex
        Logger.error(ex, "$environmentId: Unable to send initial shell script")
      }
    }

    // Covers the case when the remote is Windows but it was not detected from the SSH banner
    if (
      (line.contains("ObjectNotFound: (/bin/sh:String)") ||
      line.contains("The system cannot find the path specified.")) &&
      !isWindowsHost.get()
    ) {
      isWindowsHost.set(true)
      shouldRedeployMessage.set(
        "Detected remote Windows OS. Should redeploy Toolbox Agent in interactive mode."
      )
      command.closeInput()
      return
    }
  }
}
