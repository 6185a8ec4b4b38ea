/*
 * Deploys and starts the Toolbox agent over an existing SSH connection, then returns the handles
 * used to reach it. startDeploy runs the deployer under a time limit and gets back the SSH process
 * running the agent plus where the agent listens. It then forwards a local loopback port to that
 * TCP endpoint through the same process, which also backs a host tunnel connector. Forwarding runs
 * in a scope tied to the caller's connection context.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.ssh.SshToolboxAgentDeployer
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshConnection
import com.jetbrains.toolbox.gateway.ssh.SshPortForwarder
import com.jetbrains.toolbox.gateway.ssh.SshProcess
import com.jetbrains.toolbox.gateway.ssh.connection.SshHostTunnelConnector
import com.jetbrains.toolbox.gateway.states.AgentState

import java.net.InetAddress

import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Used both as the deploy limit and as the duration reported in the timeout error.
 */
private const val DEPLOY_TIMEOUT_SECONDS: Int = 300

class DeployProcess(
    private val toolboxAgentDeployer: SshToolboxAgentDeployer,
    private val globalCoroutineScope: CoroutineScope,
) {

    class DeploymentInputs(
        val environmentId: String,
        val sshConnection: SshConnection,
        val agentState: MutableStateFlow<AgentState>,
        val descriptionState: MutableStateFlow<EnvironmentDescription>,
        val deploymentSettings: DeploymentSettings,
        val forcefulDeploy: Boolean,
    )

    data class DeploymentOutputs(
        val agentConnectionHandle: AgentConnectionHandle,
        val tunnelConnector: HostTunnelConnector,
    )

    /**
     * After calling this method the deployment can only finish with success or respect the specified
     * timeout period and thrown an exception if deployment didn't finish within the time limit.
     */
    suspend fun startDeploy(
        inputs: DeploymentInputs,
        connectionContext: CoroutineContext,
    ): DeploymentOutputs {
        /**
         * Using the caller's job as parent means cancelling the connection context cancels this
         * scope, and the supervisor stops one failing child from cancelling the others.
         * Dispatchers.IO comes last, so it replaces any dispatcher in connectionContext, and
         * connectionContext must hold a Job or .job throws.
         */
        val agentConnectionScope = CoroutineScope(
            connectionContext + SupervisorJob(connectionContext.job) + Dispatchers.IO
        )
        /**
         * Any null result becomes DeployTimeout, whether the limit ran out or startAgent itself
         * returned null.
         */
        val result = withTimeoutOrNull(DEPLOY_TIMEOUT_SECONDS.toDuration(DurationUnit.SECONDS)) {
            toolboxAgentDeployer.startAgent(
                inputs.sshConnection,
                inputs.deploymentSettings,
                agentConnectionScope,
                inputs.agentState,
                inputs.descriptionState,
                inputs.environmentId,
                inputs.forcefulDeploy,
            )
        } ?: throw DeployError.DeployTimeout(DEPLOY_TIMEOUT_SECONDS.toDuration(DurationUnit.SECONDS))
        val (agentCommand, connectionDetails) = result
        val agentConnectionHandle = forwardAgentPort(
            agentCommand,
            connectionDetails.listenOn,
            connectionDetails.authToken,
            agentConnectionScope,
        )
        /**
         * The tunnel connector is given the global scope rather than agentConnectionScope.
         */
        return DeploymentOutputs(
            agentConnectionHandle,
            tunnelConnector = SshHostTunnelConnector(agentCommand, globalCoroutineScope),
        )
    }

    /**
     * Only a TCP endpoint is forwarded, from the loopback address. getByName can throw for an
     * unresolvable host, and Unix-socket or UDP endpoints end the deploy with SshDeployFailed.
     */
    private fun forwardAgentPort(
        agentCommand: SshProcess,
        listenOn: ListenOn,
        authToken: String?,
        agentConnectionScope: CoroutineScope,
    ): AgentConnectionHandle =
        when (listenOn) {
            is ListenOn.Tcp -> SshPortForwarder.forwardAgentConnection(
                localAddress = InetAddress.getLoopbackAddress(),
                remoteAddress = InetAddress.getByName(listenOn.address),
                remotePort = listenOn.port,
                authToken = authToken,
                sshProcess = agentCommand,
                coroutineScope = agentConnectionScope,
            )

            is ListenOn.Uds -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")

            is ListenOn.Udp -> throw DeployError.SshDeployFailed("Toolbox Agent listens on unsupported protocol: ${listenOn.presentableAddress}")
        }
}
