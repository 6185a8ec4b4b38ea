/*
 * Unpacks the single paths argument and forwards it to registerPathsToScan, returning its Unit
 * result as the call's value.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import kotlinx.rpc.descriptor.RpcInvokator

internal object RegisterPathsToScanInvokator : RpcInvokator.Method<PluginApiToolPathProviderService> {
  override suspend fun call(service: PluginApiToolPathProviderService, parameters: Array<Any?>): Any? {
    return service.registerPathsToScan(parameters[0] as List<String>)
  }
}
