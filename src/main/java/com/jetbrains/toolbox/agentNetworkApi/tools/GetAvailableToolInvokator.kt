/*
 * Routes an RPC request to getAvailableTool, casting parameters[0] to ApplicationType and
 * returning the service's result as the call's value.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetAvailableToolInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getAvailableTool(parameters[0] as ApplicationType)
}
