/*
 * Unpacks a findInstalledTools call: the first argument is cast back to the rules set and passed
 * to the service, whose list becomes the reply.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object FindInstalledToolsInvokator : RpcInvokator.Method<IntellijToolBuildQueryService> {
  override suspend fun call(service: IntellijToolBuildQueryService, parameters: Array<Any?>): Any? {
    return service.findInstalledTools(parameters[0] as Set<ToolSearchRuleDto>)
  }
}
