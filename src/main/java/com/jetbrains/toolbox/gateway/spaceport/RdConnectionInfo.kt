package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * Connection information with relay links and an optional Toolbox agent relay.
 */
@Serializable
data class RdConnectionInfo(
    val originalLink: String,
    val relayLink: String,
    val relayAuthData: String,
    val toolboxAgentRelayLink: String?,
    val toolboxAgentRelayAuthData: String?,
    val version: String
)
