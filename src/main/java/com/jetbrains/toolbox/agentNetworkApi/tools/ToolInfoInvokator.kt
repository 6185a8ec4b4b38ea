/*
 * Forwards an RPC call to getToolInfo, casting argument 0 to RemoteChannelId. It returns the
 * service's answer, which the Any? return type lets be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object ToolInfoInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
        service.getToolInfo(parameters[0] as RemoteChannelId)
}
