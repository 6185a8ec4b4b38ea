/*
 * Connectable feature for a wrapped environment: it starts a connection, then waits on the agent
 * state flow until that state settles.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.time.Duration

internal class GetFeaturesConnectable(private val wrapper: JavaPluginApiEnvironmentWrapper) : DevEnvironmentFeature.Connectable {

  override suspend fun connect(timeout: Duration): Boolean {
    // A refused connect returns false without waiting.
    if (!wrapper.connect()) return false
    // Wait until the agent has either connected or failed
    return withTimeoutOrNull(timeout) {
      // Error also ends the wait, so a failed agent gives false early; a timeout yields null,
      // which also gives false.
      wrapper.agentState.first { it == StandardAgentState.Connected || it == StandardAgentState.Error }
    } == StandardAgentState.Connected
  }
}
