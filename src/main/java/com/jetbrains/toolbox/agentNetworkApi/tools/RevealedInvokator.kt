/*
 * Forwards an RPC call to the service's revealed method, with argument 0 cast to ApplicationType.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType

import kotlinx.rpc.descriptor.RpcInvokator

internal object RevealedInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.revealed(parameters[0] as ApplicationType)
        // The call returns Unit because the non-null Any return type forbids returning nothing.
        return Unit
    }
}
