/*
 * Callable like a function, it passes an identity to ClientDecisions and returns its
 * kick-users-and-connect answer.
 */
package com.jetbrains.toolbox.rpc

internal class KickUsersAndConnectDecision(private val decisions: ClientDecisions) {
    suspend operator fun invoke(identity: String) = decisions.shouldKickUsersAndConnect(identity)
}
