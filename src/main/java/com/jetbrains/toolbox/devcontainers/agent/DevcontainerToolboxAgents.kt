/*
 * Launches a Toolbox agent in a devcontainer and tracks its state, keyed by devcontainer id. Each
 * id gets one shared MutableStateFlow in states and at most one DevcontainerEnvironment.
 * launchToolboxAgent builds the environment and passes it that flow. getToolboxAgentState reads
 * the same flow, or creates it if missing. Callers can therefore observe an agent's state before
 * or after launching it, in either order.
 */
package com.jetbrains.toolbox.devcontainers.agent

import com.jetbrains.toolbox.devcontainers.Devcontainer
import com.jetbrains.toolbox.devcontainers.Devcontainers
import com.jetbrains.toolbox.devcontainers.gateway.GatewayServices
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainerEnvironment
import com.jetbrains.toolbox.devcontainers.launcher.DevcontainersConnectionFactory
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Launches Toolbox agents in devcontainers
 */
class DevcontainerToolboxAgents(
    private val devcontainersConnectionFactory: DevcontainersConnectionFactory,
    private val gatewayServices: GatewayServices,
    private val coroutineScope: CoroutineScope,
) {

    /**
     * Values published on each devcontainer's agent state flow, starting from Initial.
     */
    sealed interface State {

        /**
         * Initial state.
         */
        data object Initial : State

        /**
         * Deploying the agent inside the container
         */
        data class Deploying(private val line: Flow<String>) : State

        data object Stopped : State

        /**
         * Raw interfaces arrive as a nullable state flow, so consumers of Running must handle
         * null.
         */
        data class Running(val rawInterfaces: StateFlow<RawInterfaces?>) : State

    }

    // State flows
    private val states = ConcurrentHashMap<String, MutableStateFlow<State>>()

    // Devcontainer id --> environment
    private val devcontainerEnvironments = ConcurrentHashMap<String, DevcontainerEnvironment>()

    /**
     * Launches a Toolbox agent in the given [devcontainer]
     */
    fun launchToolboxAgent(devcontainer: Devcontainer): StateFlow<State> = devcontainerEnvironments.getOrPut(devcontainer.id) {

        // Reuses any flow that getToolboxAgentState already created for this id, so subscribers
        // that arrived before launch see this environment's updates.
        val flow = states.getOrPut(devcontainer.id) {
            MutableStateFlow(State.Initial)
        }

        // Built only when no environment exists for the id; later launches for the same
        // devcontainer return the existing environment's flow without creating another.
        DevcontainerEnvironment(
            pluginId = Devcontainers.pluginId.id,
            devcontainersScope = coroutineScope,
            devcontainersConnectionFactory = devcontainersConnectionFactory,
            providerId = providerId,
            devcontainer = devcontainer,
            toolboxAgentStateFlow = flow,
            clientHandleManager = gatewayServices.getClientHandleManager(),
            clientConnectionTracker = gatewayServices.getClientConnectionTracker(),
            toolToConnectionAssociationManager = gatewayServices.getToolToConnectionAssociationManager()
        )
    }.toolboxAgentStateFlow

    /**
     * Returns a [StateFlow] with the Toolbox agent state in the given devcontainer.
     */
    fun getToolboxAgentState(devcontainer: Devcontainer): StateFlow<State> = states
        .getOrPut(devcontainer.id) { MutableStateFlow(State.Initial) }
        .asStateFlow()

    companion object {
        // One provider id, derived from the plugin id and shared by every environment this class
        // creates.
        private val providerId: DevEnvironmentProviderId = DevEnvironmentProviderId(Devcontainers.pluginId.id)
    }

}
