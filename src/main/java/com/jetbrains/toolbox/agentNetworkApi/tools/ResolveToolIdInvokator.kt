/*
 * Forwards an RPC call to resolveToolId, casting the only argument to String, and returns the
 * service's result as is.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object ResolveToolIdInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
        service.resolveToolId(parameters[0] as String)
}
