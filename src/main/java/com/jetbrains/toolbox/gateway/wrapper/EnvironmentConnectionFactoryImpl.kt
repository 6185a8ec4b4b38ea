/*
 * Builds connection objects by joining per-call environment data with services fixed when the
 * factory is constructed. The factory keeps the deployment, SSH, RPC client, raw-interface and
 * statistics services. It hands the same instances to every connection it creates, so all of those
 * connections share them. Each create call returns a new connection object.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.ssh.SshConnectionService
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class EnvironmentConnectionFactoryImpl(
    private val deployProcess: DeployProcess,
    private val sshConnectionService: SshConnectionService,
    private val clientFactory: RemoteToolboxClientFactory,
    private val rawInterfacesFactory: RawInterfacesFactory,
    private var statisticsManager: StatisticsManager,
) : EnvironmentConnectionFactory {
    /**
     * Narrows the interface's return type to the concrete class, so callers that hold this factory
     * type get EnvironmentConnectionImpl without a cast.
     */
    override fun create(
        devEnvironment: DevEnvironment,
        devEnvironmentFeatures: List<DevEnvironmentFeature>,
        contentsView: EnvironmentContentsView,
        agentState: MutableStateFlow<AgentState>,
        descriptionState: MutableStateFlow<EnvironmentDescription>,
        deployTarget: DeploymentTarget,
        redeploy: Boolean,
        environmentScope: CoroutineScope
    ): EnvironmentConnectionImpl {
        // The arguments are positional. The per-call values come first in the interface's order,
        // followed by the five injected services, and this order must match the
        // EnvironmentConnectionImpl constructor.
        return EnvironmentConnectionImpl(
            devEnvironment,
            devEnvironmentFeatures,
            contentsView,
            agentState,
            descriptionState,
            deployTarget,
            redeploy,
            environmentScope,
            deployProcess,
            sshConnectionService,
            clientFactory,
            rawInterfacesFactory,
            statisticsManager
        )
    }
}
