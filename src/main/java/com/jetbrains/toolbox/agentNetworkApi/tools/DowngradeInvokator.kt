/*
 * Routes an RPC request to downgrade with parameters[0] cast to RemoteChannelId; as a Unit
 * function it hands no result back.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object DowngradeInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) {
    service.downgrade(parameters[0] as RemoteChannelId)
  }
}
