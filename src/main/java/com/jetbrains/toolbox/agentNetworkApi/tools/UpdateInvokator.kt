/*
 * Forwards an RPC call to the service's update method, with argument 0 cast to RemoteChannelId.
 * The call replies with Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object UpdateInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.update(parameters[0] as RemoteChannelId)
        return Unit
    }
}
