/*
 * Declares a kotlinx.rpc service for managing a connection: a keepalive exchange of Unit flows,
 * sending the client's disconnect reason, reading and acknowledging the server's reason, and
 * awaiting registered service names.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ControlService {
    fun keepalive(clientFlow: Flow<Unit>): Flow<Unit>

    suspend fun sendClientDisconnect(reason: ClientDisconnectReason)

    suspend fun getServerDisconnectReason(): ServerDisconnectReason

    suspend fun serverReasonReceived()

    suspend fun awaitServicesRegistered(): List<String>
}
