/*
 * Forwards an RPC call to getWhatsNew, casting argument 0 to RemoteChannelId, and returns the
 * service's answer, which may be null.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object WhatsNewInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
        service.getWhatsNew(parameters[0] as RemoteChannelId)
}
