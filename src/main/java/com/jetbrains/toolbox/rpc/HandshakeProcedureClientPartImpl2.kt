package com.jetbrains.toolbox.rpc

internal class HandshakeProcedureClientPartImpl2(private val decisions: ClientDecisions) {
    /**
     * Forwards the string unchanged to shouldKickUsersAndConnect and returns its result.
     */
    suspend operator fun invoke(it: String) = decisions.shouldKickUsersAndConnect(it)
}
