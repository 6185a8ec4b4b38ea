/*
 * Routes an RPC request to explored with parameters[0] cast to ApplicationType; only completion or
 * an exception reaches the caller.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object ExploredInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>) {
    service.explored(parameters[0] as ApplicationType)
  }
}
