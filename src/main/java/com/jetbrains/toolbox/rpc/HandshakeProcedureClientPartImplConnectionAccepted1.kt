package com.jetbrains.toolbox.rpc

internal class HandshakeProcedureClientPartImplConnectionAccepted1(private val decisions: ClientDecisions) {
    /**
     * Forwards the string unchanged to shouldCloseAgentAndRedeploy and returns its result.
     */
    suspend operator fun invoke(it: String) = decisions.shouldCloseAgentAndRedeploy(it)
}
