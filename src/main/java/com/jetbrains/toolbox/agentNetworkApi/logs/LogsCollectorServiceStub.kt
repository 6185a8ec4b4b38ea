/*
 * Client stub and descriptor of LogsCollectorService: logExists awaits one Boolean for a channel,
 * and collectLogs streams MultipartBlobDto items. Both invoke lambdas in the companion hand the
 * service and the raw argument array to invokator objects, so the arguments are unpacked there
 * rather than here.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [LogsCollectorService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `LogsCollectorService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), LogsCollectorService {
  override suspend fun logExists(channelId: RemoteChannelId): Boolean = client.call(call("logExists", channelId))
  // channelId may be null and is still packed first, so the array is always [channelId,
  // includeAgent]. The companion declares that parameter as RemoteChannelId? to allow the null.
  override fun collectLogs(channelId: RemoteChannelId?, includeAgent: Boolean): Flow<MultipartBlobDto> = client.callServerStreaming(call("collectLogs", channelId, includeAgent))

  companion object : RpcDescriptor<LogsCollectorService>(
    "com.jetbrains.toolbox.agentNetworkApi.logs.LogsCollectorService", { id, c -> `LogsCollectorService$$rpcServiceStub`(id, c) },
    rpcCallable("logExists", rpcType<Boolean>(), false, rpcParam<RemoteChannelId>("channelId")) { s, p -> LogsCollectorServiceLogExistsInvokator.call(s, p) },
    rpcCallable("collectLogs", rpcType<MultipartBlobDto>(), true, rpcParam<RemoteChannelId?>("channelId"), rpcParam<Boolean>("includeAgent")) { s, p -> LogsCollectorServiceCollectLogsInvokator.call(s, p) },
  )
}
