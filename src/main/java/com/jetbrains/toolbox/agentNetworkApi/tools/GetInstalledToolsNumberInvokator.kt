/*
 * Routes an RPC request to getInstalledToolsNumber; the safe cast "as?" turns a null or
 * non-ApplicationType first argument into null instead of throwing.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.feed.ApplicationType
import kotlinx.rpc.descriptor.RpcInvokator

internal object GetInstalledToolsNumberInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.getInstalledToolsNumber(parameters[0] as? ApplicationType)
}
