/*
 * Routes an RPC request to canUpdate, casting parameters[0] to RemoteChannelId; a null or mistyped
 * argument makes the cast throw.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object CanUpdateInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.canUpdate(parameters[0] as RemoteChannelId)
}
