/*
 * Forwards an RPC call to updateToSkipped, with argument 0 cast to RemoteChannelId. The call then
 * returns Unit, since the service call itself yields nothing.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object UpdateToSkippedInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.updateToSkipped(parameters[0] as RemoteChannelId)
        return Unit
    }
}
