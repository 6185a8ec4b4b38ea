package com.jetbrains.toolbox.rpc

/**
 * Callbacks that let the caller approve or abandon disruptive connection steps before they happen.
 */
interface ClientDecisions {
    /**
     *
     * Called when someone else is connected
     *
     * @return true to disconnect other users and continue with the connection. false to abandon the connection
     */
    suspend fun shouldKickUsersAndConnect(id: String): Boolean

    /**
     *
     * Called when the agent has to be closed and redeployed.
     *
     * @return true to close the agent and redeploy it.
     */
    suspend fun shouldCloseAgentAndRedeploy(agentId: String?): Boolean
}
