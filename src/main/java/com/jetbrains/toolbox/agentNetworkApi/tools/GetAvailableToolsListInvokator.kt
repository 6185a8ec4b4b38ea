/*
 * Serves an RPC read of the availableToolsList property, ignoring the parameters array entirely
 * and returning the property's current value.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object GetAvailableToolsListInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.availableToolsList
}
