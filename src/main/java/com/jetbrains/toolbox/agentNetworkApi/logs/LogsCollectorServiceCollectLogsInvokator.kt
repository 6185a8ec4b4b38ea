/*
 * Takes the positional RPC arguments, casts them, and passes them to collectLogs, returning the
 * resulting flow.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object LogsCollectorServiceCollectLogsInvokator : RpcInvokator.Method<LogsCollectorService> {

    override suspend fun call(service: LogsCollectorService, parameters: Array<Any?>): Any? {
        // The as? cast gives null when the first argument is null or not a RemoteChannelId, but
        // the Boolean cast throws if the second argument is null or of another type.
        return service.collectLogs(parameters[0] as? RemoteChannelId, parameters[1] as Boolean)
    }
}
