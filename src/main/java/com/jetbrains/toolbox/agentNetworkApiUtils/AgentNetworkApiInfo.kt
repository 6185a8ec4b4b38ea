package com.jetbrains.toolbox.agentNetworkApiUtils

import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider.VersionNumber

/**
 * The empty agentVersion makes toUserFriendlyString give "0-20231108-" with a trailing dash.
 */
object AgentNetworkApiInfo : AgentNetworkApiInfoProvider {
    /**
     * Current version of the API.
     */
    override val version: VersionNumber = VersionNumber(0, "20231108", "")

    /**
     * Minimal version of the API, which is compatible with the agent.
     */
    override val minimalVersion: VersionNumber = VersionNumber(0, "20231108", "")
}
