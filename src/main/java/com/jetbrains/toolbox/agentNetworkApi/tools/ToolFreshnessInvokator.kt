/*
 * Answers an RPC call by reading the service's toolFreshness property, and ignores any parameters
 * passed in.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object ToolFreshnessInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any =
        service.toolFreshness
}
