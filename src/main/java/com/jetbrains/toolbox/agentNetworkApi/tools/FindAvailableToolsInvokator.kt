/*
 * Unpacks a findAvailableTools call: the first argument is cast back to the rules set and passed
 * to the service, whose list becomes the reply.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object FindAvailableToolsInvokator : RpcInvokator.Method<IntellijToolBuildQueryService> {
  override suspend fun call(service: IntellijToolBuildQueryService, parameters: Array<Any?>): Any? {
    return service.findAvailableTools(parameters[0] as Set<ToolSearchRuleDto>)
  }
}
