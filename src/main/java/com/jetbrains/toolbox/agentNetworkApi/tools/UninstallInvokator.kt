/*
 * Forwards an RPC call to the service's uninstall method, with argument 0 cast to RemoteChannelId.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object UninstallInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.uninstall(parameters[0] as RemoteChannelId)
        // The call returns Unit to satisfy the non-null Any return type.
        return Unit
    }
}
