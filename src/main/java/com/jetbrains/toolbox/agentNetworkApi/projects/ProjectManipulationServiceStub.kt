/*
 * Client stub and descriptor of ProjectManipulationService. getProjects streams ProjectListDto
 * values, while the count, refresh and existence check are suspend calls that each await one
 * reply. Stub and companion use the same method names. checkProjectExists is the only method with
 * an argument: the project id string, read back as p[0].
 */
package com.jetbrains.toolbox.agentNetworkApi.projects

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [ProjectManipulationService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `ProjectManipulationService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), ProjectManipulationService {
  // Each emission is a whole ProjectListDto rather than a single project, as
  // rpcType<ProjectListDto> with nonSuspend = true declares.
  override fun getProjects(): Flow<ProjectListDto> = client.callServerStreaming(call("getProjects"))
  override suspend fun getProjectsCount(): Int = client.call(call("getProjectsCount"))
  override suspend fun refreshProjects() = client.call<Unit>(call("refreshProjects"))
  // client.call infers the Boolean result from the declared return type, and the descriptor states
  // the same type as rpcType<Boolean>.
  override suspend fun checkProjectExists(projectId: String): Boolean = client.call(call("checkProjectExists", projectId))

  companion object : RpcDescriptor<ProjectManipulationService>(
    "com.jetbrains.toolbox.agentNetworkApi.projects.ProjectManipulationService", { id, c -> `ProjectManipulationService$$rpcServiceStub`(id, c) },
    rpcCallable("getProjects", rpcType<ProjectListDto>(), true) { s, _ -> s.getProjects() },
    rpcCallable("getProjectsCount", rpcType<Int>(), false) { s, _ -> s.getProjectsCount() },
    rpcCallable("refreshProjects", rpcType<Unit>(), false) { s, _ -> s.refreshProjects() },
    rpcCallable("checkProjectExists", rpcType<Boolean>(), false, rpcParam<String>("projectId")) { s, p -> s.checkProjectExists(p[0] as String) },
  )
}
