/*
 * Routes an RPC request to getOrderedInstalledTools, with "as?" yielding null instead of throwing
 * when the first argument is null or of another type.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetOrderedInstalledToolsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getOrderedInstalledTools(parameters[0] as? ApplicationType)
}
