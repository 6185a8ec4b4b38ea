package com.jetbrains.toolbox.gateway.deploy.ssh

import kotlin.jvm.internal.Ref
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.states.AgentState
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

/** The deploy command's stderr reader: detects the host's shell and redeploy requests while the deploy runs. */
internal fun SshToolboxAgentDeployer.startAgentLaunchBlock(
  command: SshProcess,
  environmentId: String,
  deploymentTarget: DeploymentTarget,
  isWindowsHost: AtomicBoolean,
  useInteractiveSsh: Boolean,
  shouldRedeployMessage: AtomicReference<String?>,
  variablesToSet: Map<String, String>,
): suspend CoroutineScope.() -> Unit = {
  DeployEverythingCollectJob(command, environmentId, deploymentTarget, isWindowsHost, useInteractiveSsh, shouldRedeployMessage, this@startAgentLaunchBlock, variablesToSet)()
}

/** The deploy command's stdout reader: answers the script's requests until it reports the started agent. */
internal fun SshToolboxAgentDeployer.startAgentCollectBlock(
  command: SshProcess,
  shouldRedeployMessage: AtomicReference<String?>,
  connectionDetails: Ref.ObjectRef<ConnectionDetails?>,
  mayBePowershellCore: Ref.BooleanRef,
  exitCode: AtomicInteger,
  isWindowsHost: AtomicBoolean,
  variablesToSet: Map<String, String>,
  environmentId: String,
  mainInstancePid: AtomicLong,
  useInteractiveSsh: Boolean,
  possibleUrlsToDownload: Map<String, String>,
  agentState: MutableStateFlow<AgentState>,
  descriptionState: MutableStateFlow<EnvironmentDescription>,
  sshConnection: SshConnection,
): suspend CoroutineScope.() -> Unit = {
  deployEverything(
    command, shouldRedeployMessage, connectionDetails, mayBePowershellCore, exitCode, isWindowsHost, variablesToSet,
    environmentId, mainInstancePid, useInteractiveSsh, possibleUrlsToDownload, agentState, descriptionState, sshConnection,
  )
}

/** The bootstrap script asked for the deploy script: send it. */
internal suspend fun runBootstrapStep(
  line: String,
  deployer: SshToolboxAgentDeployer,
  isWindowsHost: AtomicBoolean,
  command: SshProcess,
  variablesToSet: Map<String, String>,
) = ReceivedLineDeployJob(line, deployer, isWindowsHost, command, variablesToSet)()

/** The deploy script asked for a file: download it here and upload it to the host. */
internal suspend fun runDownloadStep(
  line: String,
  downloadPrefix: String,
  deployer: SshToolboxAgentDeployer,
  possibleUrlsToDownload: Map<String, String>,
  agentState: MutableStateFlow<AgentState>,
  descriptionState: MutableStateFlow<EnvironmentDescription>,
  sshConnection: SshConnection,
  command: SshProcess,
  isWindowsHost: AtomicBoolean,
) = DownloadRequestJob(line, downloadPrefix, deployer, possibleUrlsToDownload, agentState, descriptionState, sshConnection, command, isWindowsHost)()
