package com.jetbrains.toolbox.devcontainers.agent.deployer

/**
 * Metadata from a running agent in a devcontainer
 */
data class RunningAgentData(
    private val jarHash: String?,
    val authToken: String?,
    val tcpPort: Int
)
