/*
 * Routes an RPC request to getAvailableVersions with parameters[0] cast to ApplicationType; a null
 * first argument makes the non-null cast throw.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetAvailableVersionsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getAvailableVersions(parameters[0] as ApplicationType)
}
