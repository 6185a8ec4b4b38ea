/*
 * Serves an RPC read of the autoUpdates property; the parameters array is ignored, so any
 * arguments sent are dropped.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object GetAutoUpdatesInvokator : RpcInvokator.Method<ToolManipulationService> {
  override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any? =
    service.autoUpdates
}
