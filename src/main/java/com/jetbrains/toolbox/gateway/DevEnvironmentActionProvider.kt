/*
 * Contract for building an environment's action list as a state flow from its id, its agent state
 * and a scope in which actions launch work.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface DevEnvironmentActionProvider {

  fun getActions(
    id: DevEnvironmentId,
    agentState: StateFlow<AgentState>,
    environmentScope: CoroutineScope
  ): StateFlow<List<ActionDescription>>

}
