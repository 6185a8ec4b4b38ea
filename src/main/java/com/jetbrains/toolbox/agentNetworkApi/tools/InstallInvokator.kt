/*
 * Bridges an RPC call to the service's install method by casting the four positional arguments, in
 * order, to ApplicationType, String, BuildNumber and Boolean.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType

import kotlinx.rpc.descriptor.RpcInvokator

internal object InstallInvokator : RpcInvokator.Method<ToolManipulationService> {
    override suspend fun call(service: ToolManipulationService, parameters: Array<Any?>): Any {
        service.install(
            parameters[0] as ApplicationType,
            parameters[1] as String,
            parameters[2] as BuildNumber,
            parameters[3] as Boolean
        )
        // The non-null Any return type needs an explicit Unit, because install gives no result.
        return Unit
    }
}
