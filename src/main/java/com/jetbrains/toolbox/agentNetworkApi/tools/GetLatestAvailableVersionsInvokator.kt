/*
 * Routes an RPC request to getLatestAvailableVersions with parameters[0] cast to ApplicationType;
 * unlike the ordered installed-tool queries, a null argument throws here.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetLatestAvailableVersionsInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getLatestAvailableVersions(parameters[0] as ApplicationType)
}
