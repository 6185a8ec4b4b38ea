/*
 * Runs updateAll on the service for an RPC call. It reads no parameters and returns Unit as the
 * reply.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object UpdateAllInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.updateAll()
        return Unit
    }
}
