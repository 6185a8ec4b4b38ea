/*
 * Routes an incoming getLogs RPC call to a LogService and returns its flow.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import kotlinx.rpc.descriptor.RpcInvokator

internal object LogServiceGetLogsInvokator : RpcInvokator.Method<LogService> {

    /**
     * The parameter array is never read because getLogs takes no arguments.
     */
    override suspend fun call(service: LogService, parameters: Array<Any?>): Any? {
        return service.getLogs()
    }
}
