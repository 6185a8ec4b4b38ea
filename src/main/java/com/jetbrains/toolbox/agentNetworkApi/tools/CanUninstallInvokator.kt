/*
 * Routes an RPC request to canUninstall by casting parameters[0] to RemoteChannelId and returning
 * the service's answer as the call result.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.descriptor.RpcInvokator

internal object CanUninstallInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.canUninstall(parameters[0] as RemoteChannelId)
}
