/*
 * Routes an RPC request to canInstall, casting the three positional parameters in order to
 * ApplicationType, String and BuildNumber and returning the service's result unchanged.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object CanInstallInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.canInstall(parameters[0] as ApplicationType, parameters[1] as String, parameters[2] as BuildNumber)
}
