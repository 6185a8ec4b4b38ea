/*
 * Builds DevcontainersConnection objects by combining four services held by the factory with data
 * supplied on each call. The Docker engine, agent deployer, RPC client factory and raw interfaces
 * factory are fixed at construction. Callers of create pass only the environment, its features,
 * two state flows, the deploy flag and a scope. Each call constructs a new connection.
 */
package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.devcontainers.agent.deployer.DockerToolboxAgentDeployer
import com.jetbrains.toolbox.docker.DockerEngine
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class DevcontainersConnectionFactory(
  private val dockerEngine: DockerEngine,
  private val dockerToolboxAgentDeployer: DockerToolboxAgentDeployer,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory
) {

  /**
   * The two MutableStateFlow arguments are passed by reference and not copied, so any value the
   * connection writes to them reaches whoever holds the same flows.
   */
  internal fun create(
    devEnvironment: DevEnvironment,
    devEnvironmentFeatures: List<DevEnvironmentFeature>,
    agentState: MutableStateFlow<AgentState>,
    descriptionState: MutableStateFlow<EnvironmentDescription>,
    forcefulDeploy: Boolean,
    outerScope: CoroutineScope
  ): DevcontainersConnection {
    // The arguments are positional, so their order must match the DevcontainersConnection
    // constructor exactly; forcefulDeploy sits between the deployer and the client factory.
    return DevcontainersConnection(
      dockerEngine,
      devEnvironment,
      devEnvironmentFeatures,
      agentState,
      descriptionState,
      dockerToolboxAgentDeployer,
      forcefulDeploy,
      clientFactory,
      rawInterfacesFactory,
      outerScope
    )
  }
}
