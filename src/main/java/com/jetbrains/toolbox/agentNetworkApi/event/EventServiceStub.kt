/*
 * Client stub and descriptor of EventService, whose two methods are both server streams. Each stub
 * method hands an argument-less RpcCall to callServerStreaming and returns its Flow. The companion
 * marks both callables nonSuspend, with the element types NotificationDto and String, and its
 * invoke lambdas ignore the empty argument array.
 */
package com.jetbrains.toolbox.agentNetworkApi.event

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.agentNetworkApi.event.dto.NotificationDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [EventService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `EventService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), EventService {
  override fun notifications(): Flow<NotificationDto> = client.callServerStreaming(call("notifications"))
  override fun openUrlRequests(): Flow<String> = client.callServerStreaming(call("openUrlRequests"))

  // createInstance calls the factory lambda, which gives a new stub for each service id and
  // client.
  companion object : RpcDescriptor<EventService>(
    "com.jetbrains.toolbox.agentNetworkApi.event.EventService", { id, c -> `EventService$$rpcServiceStub`(id, c) },
    rpcCallable("notifications", rpcType<NotificationDto>(), true) { s, _ -> s.notifications() },
    rpcCallable("openUrlRequests", rpcType<String>(), true) { s, _ -> s.openUrlRequests() },
  )
}
