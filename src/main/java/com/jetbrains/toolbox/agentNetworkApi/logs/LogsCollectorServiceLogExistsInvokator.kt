/*
 * Passes an incoming logExists RPC call to a LogsCollectorService, suspending until its Boolean
 * result is ready.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object LogsCollectorServiceLogExistsInvokator : RpcInvokator.Method<LogsCollectorService> {

    override suspend fun call(service: LogsCollectorService, parameters: Array<Any?>): Any? {
        // Unlike the collectLogs invokator, this cast throws if the first argument is null or not
        // a RemoteChannelId.
        return service.logExists(parameters[0] as RemoteChannelId)
    }
}
