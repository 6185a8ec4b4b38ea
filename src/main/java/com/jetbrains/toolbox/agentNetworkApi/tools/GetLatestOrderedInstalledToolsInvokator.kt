/*
 * Routes an RPC request to getLatestOrderedInstalledTools; "as?" passes null to the service when
 * the first argument is null or not an ApplicationType.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetLatestOrderedInstalledToolsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getLatestOrderedInstalledTools(parameters[0] as? ApplicationType)
}
