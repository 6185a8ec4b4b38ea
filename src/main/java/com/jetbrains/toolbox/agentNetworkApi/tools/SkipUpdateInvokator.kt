/*
 * Forwards a skip-update RPC call to the service. Argument 0 must be a RemoteChannelId and
 * argument 1 a BuildNumber, or the cast throws. The call replies with Unit.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId

import kotlinx.rpc.descriptor.RpcInvokator

internal object SkipUpdateInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.skipUpdate(parameters[0] as RemoteChannelId, parameters[1] as BuildNumber)
        return Unit
    }
}
