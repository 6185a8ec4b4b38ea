/*
 * Unpacks a findLatestAvailableTool call: the first argument is cast back to the rules set, and
 * the service's descriptor or null becomes the reply.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import kotlinx.rpc.descriptor.RpcInvokator

internal object FindLatestAvailableToolInvokator : RpcInvokator.Method<IntellijToolBuildQueryService> {
  override suspend fun call(service: IntellijToolBuildQueryService, parameters: Array<Any?>): Any? {
    return service.findLatestAvailableTool(parameters[0] as Set<ToolSearchRuleDto>)
  }
}
