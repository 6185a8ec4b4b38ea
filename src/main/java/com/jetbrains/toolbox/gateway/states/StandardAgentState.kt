/*
 * The fixed set of agent connection states that code can match on.
 */
package com.jetbrains.toolbox.gateway.states

enum class StandardAgentState : AgentState {
    NoAgent,
    Disconnected,
    Connecting,
    Connected,
    Error,
}
