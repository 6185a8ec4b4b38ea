/*
 * Connects to a Toolbox agent running in a Docker devcontainer and turns that link into the raw
 * interfaces the gateway uses. connectImpl starts or deploys the agent. handleDeployOutput then
 * forwards the agent's TCP port through Docker, sends the optional auth token over the resulting
 * stream and performs the RPC handshake. transportStats reports traffic on that stream once it
 * exists. The forwarded port is closed when connectionJob completes.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.devcontainers.agent.deployer.RunningAgentData
import com.jetbrains.toolbox.devcontainers.gateway.DockerPortBindingConnector
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.wrapper.AbstractEnvironmentConnection
import com.jetbrains.toolbox.gateway.wrapper.ConnectionResult
import com.jetbrains.toolbox.gateway.wrapper.toRemoteToolboxProcess
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class DevcontainersConnection(
  private val dockerEngine: DockerEngine,
  devEnvironment: DevEnvironment,
  private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
  private val forcefulDeploy: Boolean,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
  outerScope: CoroutineScope,
) : AbstractEnvironmentConnection(devEnvironment, agentState, descriptionState, outerScope) {

  /**
   * Holds null until handleDeployOutput has a process stream. transportStats follows whichever
   * inner flow is set here and reports a default TransportStatistics before that.
   */
  private val transportStatsSource: MutableStateFlow<StateFlow<TransportStatistics>?> = MutableStateFlow(null)

  override val transportStats: StateFlow<TransportStatistics> =
    transportStatsSource.flatMapState {
      it ?: SingleStateFlow(TransportStatistics())
    }

  override suspend fun connectImpl(): ConnectionResult {
    val devcontainersDeploymentSettings = DEV_CONTAINER_DEPLOYMENT_SETTINGS
    // forcefulDeploy is passed straight to the deployer. The returned data supplies the agent's
    // TCP port and its optional auth token.
    val runningAgentData = dockerToolboxAgentDeployer.startAgent(devEnvironment.id.environmentId, devcontainersDeploymentSettings, forcefulDeploy)
    return handleDeployOutput(runningAgentData)
  }
  private suspend fun handleDeployOutput(deployOutput: RunningAgentData): ConnectionResult {
    val dockerPortBindingConnector = DockerPortBindingConnector(dockerEngine, devEnvironment.id.environmentId, scope)

    val tunnelConnection: AgentConnectionHandle = dockerPortBindingConnector.forwardAgentPort(deployOutput.tcpPort)

    // Close the forwarded port once the connection job has finished
    @OptIn(DelicateCoroutinesApi::class)
    GlobalScope.launch {
      try {
        connectionJob.join()
      } finally {
        tunnelConnection.close()
      }
    }

    val portForwardingConnection = tunnelConnection.getAgentConnection()
    val remoteToolboxProcess = portForwardingConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)

    // The token's UTF-8 bytes are written before the RPC client is created, so they precede the
    // handshake on the stream. A null token writes nothing.
    deployOutput.authToken?.toByteArray()?.apply {
      remoteToolboxProcess.output.write(this)
    }

    // Set before the handshake, so statistics for this stream are visible even when connect fails.
    transportStatsSource.value = remoteToolboxProcess.transportStats
    val remoteToolboxClient = clientFactory.create(
      remoteToolboxProcess,
      false,
      scope,
    )

    // A failed handshake becomes an IllegalStateException carrying the handshake's error message.
    // On success, the RPC client is wrapped into raw interfaces together with the same
    // port-binding connector and scope.
    return when (val rpcConnectionResult = remoteToolboxClient.connect()) {
      is RpcConnectionResult.Failure -> {
        throw IllegalStateException(
          "Handshake failed for host ${devEnvironmentId.environmentId}: ${rpcConnectionResult.handshakeFailure.retrieveErrorMessage()}",
        )
      }

      is RpcConnectionResult.Success ->
        ConnectionResult.Success(
          rawInterfacesFactory.createRawInterfaces(
            currentDevEnvironment = devEnvironment,
            rpcClient = rpcConnectionResult.client,
            connector = dockerPortBindingConnector,
            sshScope = scope,
          ),
        )
    }
  }
}
