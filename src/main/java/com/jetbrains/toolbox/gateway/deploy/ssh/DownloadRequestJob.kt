/*
 * Handles one download request line from the remote side. The line, with its prefix removed, is
 * split into a URL and a remote target path, and both go to the deployer along with the shared
 * state flows, the connection and the process.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.states.AgentState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import org.tinylog.kotlin.Logger

class DownloadRequestJob(
  private val line: String,
  private val downloadPrefix: String,
  private val deployer: SshToolboxAgentDeployer,
  private val possibleUrlsToDownload: Map<String, String>,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val sshConnection: SshConnection,
  private val command: SshProcess,
  private val isWindowsHost: AtomicBoolean,
) {
  suspend operator fun invoke() {
    try {
      // Both parts are trimmed, so "url ::: /tmp/a" after the prefix gives "url" and "/tmp/a".
      // Parts past the second are ignored. Fewer than two parts makes the destructuring throw,
      // which ends in UploadError.
      val (urlToDownload, remoteTargetPath) =
        line.removePrefix(downloadPrefix).split(":::").map { it.trim() }
      deployer.handleDownloadRequest(
        url = urlToDownload,
        remotePath = remoteTargetPath,
        possibleUrlsToDownload = possibleUrlsToDownload,
        agentState = agentState,
        descriptionState = descriptionState,
        sshConnection = sshConnection,
        command = command,
        isWindowsHost = isWindowsHost.get(),
      )
    } catch (t: Throwable) {
      // The original exception is logged here because only UploadError propagates to the caller.
      Logger.error(t)
      throw DeployError.UploadError()
    }
  }
}
