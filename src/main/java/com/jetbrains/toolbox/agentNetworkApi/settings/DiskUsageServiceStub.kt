/*
 * Client stub and descriptor of DiskUsageService: two server streams report disk usage and
 * leftover tools, and four suspend clean-up calls each await a Unit reply. Stub methods pack their
 * name and arguments into an RpcCall. The companion's callables carry the same names and unpack
 * the argument array for the real service.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DiskUsageDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LeftoverToolWithInfoDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [DiskUsageService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `DiskUsageService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), DiskUsageService {
  override fun getDiskUsage(): Flow<DiskUsageDto> = client.callServerStreaming(call("getDiskUsage"))
  // Each emission is a whole List<LeftoverToolWithInfoDto>, and the descriptor keeps the element
  // type in rpcType<List<LeftoverToolWithInfoDto>>.
  override fun getLeftoverTools(): Flow<List<LeftoverToolWithInfoDto>> = client.callServerStreaming(call("getLeftoverTools"))
  override suspend fun cleanBackups() = client.call<Unit>(call("cleanBackups"))
  override suspend fun cleanDownloadCache() = client.call<Unit>(call("cleanDownloadCache"))
  // The argument is a LeftoverToolDto, not the WithInfo type the stream emits, so a caller must
  // pass the plain tool value. It is the only argument and comes back as p[0].
  override suspend fun cleanLeftoverDirectories(leftoverTool: LeftoverToolDto) = client.call<Unit>(call("cleanLeftoverDirectories", leftoverTool))
  // Unlike cleanLeftoverDirectories, this method takes no argument, so its RpcCall carries an
  // empty array and the invoke lambda ignores p.
  override suspend fun cleanAllLeftoverDirectories() = client.call<Unit>(call("cleanAllLeftoverDirectories"))

  companion object : RpcDescriptor<DiskUsageService>(
    "com.jetbrains.toolbox.agentNetworkApi.settings.DiskUsageService", { id, c -> `DiskUsageService$$rpcServiceStub`(id, c) },
    rpcCallable("getDiskUsage", rpcType<DiskUsageDto>(), true) { s, _ -> s.getDiskUsage() },
    rpcCallable("getLeftoverTools", rpcType<List<LeftoverToolWithInfoDto>>(), true) { s, _ -> s.getLeftoverTools() },
    rpcCallable("cleanBackups", rpcType<Unit>(), false) { s, _ -> s.cleanBackups() },
    rpcCallable("cleanDownloadCache", rpcType<Unit>(), false) { s, _ -> s.cleanDownloadCache() },
    rpcCallable("cleanLeftoverDirectories", rpcType<Unit>(), false, rpcParam<LeftoverToolDto>("leftoverTool")) { s, p -> s.cleanLeftoverDirectories(p[0] as LeftoverToolDto) },
    rpcCallable("cleanAllLeftoverDirectories", rpcType<Unit>(), false) { s, _ -> s.cleanAllLeftoverDirectories() },
  )
}
