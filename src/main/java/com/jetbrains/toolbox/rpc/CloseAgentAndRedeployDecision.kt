/*
 * Callable like a function, it passes an identity to ClientDecisions and returns its
 * close-agent-and-redeploy answer.
 */
package com.jetbrains.toolbox.rpc

internal class CloseAgentAndRedeployDecision(private val decisions: ClientDecisions) {
    suspend operator fun invoke(identity: String) = decisions.shouldCloseAgentAndRedeploy(identity)
}
