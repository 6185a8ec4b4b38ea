/*
 * Routes an RPC request to getAvailableToolBuild, casting parameters 0 to 2 positionally to
 * ApplicationType, String and BuildNumber; any null or mistyped element makes its cast throw.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetAvailableToolBuildInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getAvailableToolBuild(parameters[0] as ApplicationType, parameters[1] as String, parameters[2] as BuildNumber)
}
