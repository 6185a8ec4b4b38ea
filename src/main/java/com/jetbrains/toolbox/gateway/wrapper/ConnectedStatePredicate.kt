/*
 * Predicate that matches a settled agent state after a connect attempt, whether it succeeded
 * (Connected) or failed (Error).
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState

private class ConnectedStatePredicate : suspend (AgentState) -> Boolean {

  override suspend fun invoke(it: AgentState): Boolean {
    return it == StandardAgentState.Connected || it == StandardAgentState.Error
  }
}
