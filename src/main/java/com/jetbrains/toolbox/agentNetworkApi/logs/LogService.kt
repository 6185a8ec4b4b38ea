/*
 * Declares an RPC service that streams log text as a flow of strings.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface LogService {
    fun getLogs(): Flow<String>
}
