/*
 * Predicate that is true only for the Disconnected agent state; Connected, Error and every other
 * state give false.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState

private class DisconnectedStatePredicate : suspend (AgentState) -> Boolean {

  override suspend fun invoke(it: AgentState): Boolean {
    return it == StandardAgentState.Disconnected
  }
}
