/*
 * Routes an RPC request to findInstalledTool, casting parameters 0, 1 and 2 to ApplicationType,
 * String and BuildNumber, so the sender's argument order must match exactly.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object FindInstalledToolInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.findInstalledTool(parameters[0] as ApplicationType, parameters[1] as String, parameters[2] as BuildNumber)
}
