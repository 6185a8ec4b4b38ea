/*
 * Connects to a remote development environment and turns the link into the raw interfaces the rest
 * of the program uses. connectImpl drives the flow: getRpcClient reaches an agent connection in
 * one of two ways, either straight from an agent-connection-based contents view or by opening SSH
 * and running a deploy. Both ways end in handleAgentConnection, which calls establishRpcConnection
 * to do the RPC handshake. The inherited connectionJob ties the pieces together: when the RPC
 * client's job ends it cancels connectionJob, and a cleanup coroutine waits on that job to close
 * the agent connection handle. Each success or failure is recorded as a usage statistics event.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.flatMapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.RpcError
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.model.HandshakeResult

import java.util.concurrent.CancellationException

import kotlin.time.measureTimedValue

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

class EnvironmentConnectionImpl(
  devEnvironment: DevEnvironment,
  private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
  private val contentsView: EnvironmentContentsView,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val forcedDeployTarget: DeploymentTarget,
  private val redeploy: Boolean,
  private val outerScope: CoroutineScope,
  private val deployProcess: DeployProcess,
  private val sshConnectionService: SshConnectionService,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
  private val statisticsManager: StatisticsManager
) : AbstractEnvironmentConnection(
  devEnvironment, agentState, descriptionState, outerScope
) {

  /**
   * Holds the remote process's statistics flow. It stays null until establishRpcConnection stores
   * one.
   */
  private val transportStatsFlowSource = MutableStateFlow<StateFlow<TransportStatistics>?>(null)
  /**
   * flatMapState follows whichever flow is held at the moment. While the holder is null it exposes
   * one default TransportStatistics, so subscribers get a value before any connection exists.
   */
  override val transportStats: StateFlow<TransportStatistics> = transportStatsFlowSource.flatMapState {
    it ?: SingleStateFlow(TransportStatistics())
  }

  /**
   * The when checks the interfaces in order, so a view that implements both the agent-connection
   * and SSH interfaces is reported as AGENT_CONNECTION.
   */
  private val fusConnectionType: RemoteDevConnectionType
    get() = when (contentsView) {
      is AgentConnectionBasedEnvironmentContentsView -> RemoteDevConnectionType.AGENT_CONNECTION
      is SshEnvironmentContentsView -> RemoteDevConnectionType.SSH
      else -> RemoteDevConnectionType.UNKNOWN
    }

  /**
   * Reduces a failure to one error category and logs a single environmentConnectionFailed event
   * for it.
   */
  private fun logConnectionFailure(ex: Throwable) {
    // Anything not matched falls to UNSPECIFIED, and two cases share SSH_GENERIC_ISSUE. On the
    // JVM, coroutine cancellation throws this same java.util.concurrent CancellationException
    // type, so cancelled connects are reported as CANCELLED.
    val errorReportType = when (ex) {
      is DeployError.DeployTimeout -> RemoteDevEnvironmentConnectionError.TIMEOUT
      is DeployError.UntarError -> RemoteDevEnvironmentConnectionError.AGENT_UNTAR_ISSUE
      is DeployError.UploadError -> RemoteDevEnvironmentConnectionError.AGENT_UPLOAD_ISSUE
      is DeployError.DownloadError -> RemoteDevEnvironmentConnectionError.AGENT_DOWNLOAD_ISSUE
      is DeployError.JavaIsMissingError -> RemoteDevEnvironmentConnectionError.JAVA_MISSING
      is DeployError.LaunchError -> RemoteDevEnvironmentConnectionError.AGENT_LAUNCH_ISSUE
      is DeployError.SshDeployFailed -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is DeployError.NoDiskSpace -> RemoteDevEnvironmentConnectionError.NO_DISK_SPACE
      is DeployError.SelfCheckError -> RemoteDevEnvironmentConnectionError.AGENT_SELF_CHECK_FAILED
      is ConnectionError.ConnectionRefused -> RemoteDevEnvironmentConnectionError.CONNECTION_REFUSED
      is ConnectionError.ConnectionTimeout -> RemoteDevEnvironmentConnectionError.CONNECTION_TIMEOUT
      is ConnectionError.AuthenticationError -> RemoteDevEnvironmentConnectionError.SSH_AUTH_ISSUE
      is ConnectionError.HostUnreachable -> RemoteDevEnvironmentConnectionError.HOST_UNREACHABLE
      is ConnectionError.UnresolvedHostname -> RemoteDevEnvironmentConnectionError.UNRESOLVED_HOSTNAME
      is ConnectionError.TooWidePermissions -> RemoteDevEnvironmentConnectionError.SSH_TOO_WIDE_PERMISSIONS
      is ConnectionError.InaccessibleFile -> RemoteDevEnvironmentConnectionError.SSH_INACCESSIBLE_FILE
      is ConnectionError.HostKeyVerificationFailed -> RemoteDevEnvironmentConnectionError.SSH_HOST_KEY_VERIFICATION_FAILED
      is ConnectionError.NonZeroExitCode -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is ConnectionError.SshAgentConflict -> RemoteDevEnvironmentConnectionError.SSH_AGENT_CONFLICT
      is ConnectionError.CompositeError -> {
        // Each nested error is reported separately
        ex.errors.forEach { logConnectionFailure(it) }
        // Returns before logging, so the composite itself adds no event. A composite that holds
        // three errors produces three events, one per nested category.
        return
      }
      is RpcError.HandshakeFailed -> RemoteDevEnvironmentConnectionError.INCOMPATIBLE_AGENT
      is CancellationException -> RemoteDevEnvironmentConnectionError.CANCELLED
      else -> RemoteDevEnvironmentConnectionError.UNSPECIFIED
    }
    // Every event carries the provider and environment ids and the connection type, so failures
    // can be grouped by transport.
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnectionFailed) {
      pluginId = devEnvironmentId.providerId.id
      setEnvironmentId(devEnvironmentId.environmentId)
      cause = errorReportType
      connectionType = fusConnectionType
    }
  }

  override suspend fun connectImpl(): ConnectionResult {
    try {
      // The timing covers the whole setup: deploy or agent lookup, the handshake and raw interface
      // creation. The reported duration is the full time to connect.
      val timedRawInterfaces = measureTimedValue {
        val (rpcClient, hostTunnelConnector) = getRpcClient(redeploy)
        // When the RPC client's job ends, whether normally or through failure, connectionJob is
        // cancelled. That cancellation also releases the cleanup coroutine started in
        // handleAgentConnection.
        rpcClient.coroutineContext.job.invokeOnCompletion {
          Logger.info("RPC to environment: $devEnvironmentId finished. Cancelling the connection scope")
          connectionJob.cancel()
        }
        rawInterfacesFactory.createRawInterfaces(devEnvironment, rpcClient, hostTunnelConnector, outerScope)
      }
      statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnected) {
        pluginId = devEnvironmentId.providerId.id
        setEnvironmentId(devEnvironmentId.environmentId)
        duration = timedRawInterfaces.duration.inWholeMilliseconds
        connectionType = fusConnectionType
      }
      return ConnectionResult.Success(timedRawInterfaces.value)
    } catch (ex: Throwable) {
      // Every failure is logged first, including the handshake failures that are then turned into
      // a Redeploy result.
      logConnectionFailure(ex)

      // A redeploy is offered only when this attempt was not already a redeploy, so a second
      // handshake failure propagates instead of looping. For example, a HandshakeResult.Error on a
      // view that supports redeploy returns Redeploy when redeploy is false, and is rethrown when
      // redeploy is true.
      if (!redeploy && ex is RpcError.HandshakeFailed) {
        val failedHandshake = ex.failedHandshake
        if (failedHandshake is HandshakeResult.Error && contentsView.supportsRedeploy) {
          return ConnectionResult.Redeploy
        } else if (failedHandshake is HandshakeResult.ClientFailure && failedHandshake.redeploy) {
          return ConnectionResult.Redeploy
        } else {
          throw ex
        }
      } else {
        throw ex
      }
    }
  }

  /**
   * Picks the path by the contents view's type. Both successful paths return the client together
   * with the tunnel connector used for raw interfaces.
   */
  private suspend fun getRpcClient(redeploy: Boolean): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    when (contentsView) {
      is AgentConnectionBasedEnvironmentContentsView -> {
        val connector = contentsView.getConnector(devEnvironmentId)
        // A missing connector throws IllegalStateException, which connectImpl logs as UNSPECIFIED
        // and rethrows.
        checkNotNull(connector) { "$devEnvironmentId contents view doesn't provide HostTunnelConnector" }
        val agentConnectionHandle = contentsView.getAgentConnectionHandle(redeploy)
        return handleAgentConnection(agentConnectionHandle, connector)
      }
      is SshEnvironmentContentsView -> {
        val connectionInfo = contentsView.getConnectionInfo()
        // Uses forcedDeployTarget only when the view leaves the target null. In that case a copied
        // settings object is passed on, and a target set by the view takes precedence.
        val deploymentSettings = if (contentsView.deploymentSettings.deploymentTarget == null) {
          contentsView.deploymentSettings.copy(deploymentTarget = this@EnvironmentConnectionImpl.forcedDeployTarget)
        } else {
          contentsView.deploymentSettings
        }
        // The SSH connection is opened before deploying, and the deploy receives the shared
        // agentState and descriptionState flows along with it.
        val sshConnection = sshConnectionService.connect(devEnvironmentId, connectionInfo)
        val deployInputs = DeployProcess.DeploymentInputs(
          devEnvironmentId.environmentId, sshConnection, agentState, descriptionState, deploymentSettings, redeploy
        )
        // Runs the deploy in this suspend function's coroutine context.
        val deployOutput = deployProcess.startDeploy(deployInputs, coroutineContext)
        return handleDeployOutput(deployOutput)
      }
      is ManualEnvironmentContentsView -> error("Contents view should implement at least one trait other than ManualEnvironmentContentsView")
      else -> error("${contentsView::class.java} doesn't implement proper EnvironmentContentsView interfaces")
    }
  }

  /**
   * The deploy's outputs supply both the agent connection handle and the fallback tunnel
   * connector.
   */
  private suspend fun handleDeployOutput(deployOutput: DeployProcess.DeploymentOutputs): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    val agentConnectionHandle = deployOutput.agentConnectionHandle
    val connector = deployOutput.tunnelConnector
    return handleAgentConnection(agentConnectionHandle, connector)
  }

  private suspend fun handleAgentConnection(
    agentConnectionHandle: AgentConnectionHandle,
    connector: HostTunnelConnector
  ): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    // Closes the agent connection once the connection job is finished
    GlobalScope.launch(Dispatchers.IO + CoroutineName("Connection cleanup $devEnvironmentId")) {
      connectionJob.join()
      Logger.debug("Cleaning up the connection in environment $devEnvironmentId")
      agentConnectionHandle.close()
      Logger.debug("Finished cleaning up the connection in environment $devEnvironmentId")
    }
    // Prefers a connector from the contents view when it returns one, and falls back to the one
    // passed in. On the agent path both come from the same getConnector call.
    val theConnector = contentsView.getConnector(devEnvironmentId) ?: connector
    val rpcClient = establishRpcConnection(agentConnectionHandle)

    return rpcClient to theConnector
  }

  private suspend fun establishRpcConnection(agentConnectionHandle: AgentConnectionHandle): ToolboxKrpcClient {
    val agentConnection = agentConnectionHandle.getAgentConnection()
    val remoteToolboxProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)
    // The statistics flow is published before the handshake, so transport statistics stay visible
    // even when the handshake fails.
    transportStatsFlowSource.value = remoteToolboxProcess.transportStats

    val client = if (Build.isSNAPSHOT) {
      clientFactory.create(
        remoteToolboxProcess, contentsView.supportsRedeploy, scope
      )
    } else {
      clientFactory.create(
        remoteToolboxProcess, contentsView.supportsRedeploy, scope
      )
    }

    // A handshake failure is turned into RpcError.HandshakeFailed carrying the features and the
    // failure details, which connectImpl inspects when deciding whether to redeploy.
    return when (val connectionResult = client.connect()) {
      is RpcConnectionResult.Failure -> {
        val handshakeFailure = connectionResult.handshakeFailure
        Logger.warn("Handshake failed for host ${devEnvironmentId.environmentId}: ${handshakeFailure.retrieveErrorMessage()}")
        throw RpcError.HandshakeFailed(devEnvironmentFeatures, handshakeFailure)
      }
      is RpcConnectionResult.Success -> connectionResult.client
    }
  }
}
