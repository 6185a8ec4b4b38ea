/*
 * Holds a snapshot of one remote environment for display. It combines the environment state, agent
 * state, description and appearance with live flows for bandwidth and actions. The error flag is
 * computed once, from the two states, when the object is built, so a new instance is needed when
 * either state changes.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.RemoteEnvironmentState
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.gateway.BackgroundColors
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.ThemeColor
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.platform.ui.images.Image
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Only these constructor properties take part in equals, hashCode and copy. The two flows are
 * compared by their own equals.
 */
data class RemoteEnvironmentViewState(
    val id: DevEnvironmentId, // environment id
    private val devEnvironmentProviderId: DevEnvironmentProviderId,
    val name: String,
    val icon: Image?,
    val environmentState: RemoteEnvironmentState,
    val bandwidthUsage: Flow<RemoteEnvironmentBandwidthUsageViewState?>,
    val agentState: AgentState,
    val description: EnvironmentDescription,
    val actions: StateFlow<List<ActionModel>>,
    val backgroundColors: BackgroundColors,
    val secondaryInformation: String? = null,
    val lowResourcesWarning: LowResourceWarning? = null,
    val islandColors: ThemeColor,
) {
    /**
     * True if either the environment or its agent is in the standard Error state. For example, a
     * running environment whose agent reports Error still counts as in error.
     */
    val inErrorState = environmentState == StandardRemoteEnvironmentState.Error || agentState == StandardAgentState.Error
    private val isConnected = agentState == StandardAgentState.Connected
}
