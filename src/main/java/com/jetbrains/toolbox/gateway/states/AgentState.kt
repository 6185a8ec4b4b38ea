package com.jetbrains.toolbox.gateway.states

/**
 * The state of the connection to the agent on a remote environment.
 */
sealed interface AgentState
