/*
 * Routes an RPC request to canUpdateToSkipped, casting parameters[0] to RemoteChannelId and
 * handing back whatever the service returns.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object CanUpdateToSkippedInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.canUpdateToSkipped(parameters[0] as RemoteChannelId)
}
