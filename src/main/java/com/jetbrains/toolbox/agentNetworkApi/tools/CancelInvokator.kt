/*
 * Routes an RPC request to cancel with parameters[0] cast to RemoteChannelId; the block body
 * returns Unit, so the caller receives no value.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object CancelInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) {
    service.cancel(parameters[0] as RemoteChannelId)
  }
}
