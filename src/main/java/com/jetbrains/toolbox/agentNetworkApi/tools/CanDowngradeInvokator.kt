/*
 * Routes an incoming RPC request to canDowngrade, casting parameters[0] to RemoteChannelId; a null
 * or mistyped argument makes the cast throw.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object CanDowngradeInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.canDowngrade(parameters[0] as RemoteChannelId)
}
