/*
 * Routes an RPC request to getInstalledTool with parameters[0] cast to RemoteChannelId, returning
 * the service's result unchanged to the RPC layer.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetInstalledToolInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getInstalledTool(parameters[0] as RemoteChannelId)
}
