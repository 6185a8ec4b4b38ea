/*
 * Client stub and descriptor of NetworkProgressStateService, where every method takes a
 * NetworkProgressId naming one progress. getState and getValue open server streams of its state
 * and of Float values, while cancel and hide send one call and await a Unit reply. The companion
 * lists all four callables under the same names, and reads the id back as p[0] in each.
 */
package com.jetbrains.toolbox.agentNetworkApi.progress

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [NetworkProgressStateService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `NetworkProgressStateService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), NetworkProgressStateService {
  // The state and value streams share the id but are separate calls, so a caller that needs both
  // opens two streams.
  override fun getState(id: NetworkProgressId): Flow<NetworkProgressState> = client.callServerStreaming(call("getState", id))
  override fun getValue(id: NetworkProgressId): Flow<Float> = client.callServerStreaming(call("getValue", id))
  // title has the KeepAsIs subtype of LocalizableStringDto, so only that kind of string can be
  // sent. It travels as the second argument and is read back as p[1].
  override suspend fun cancel(id: NetworkProgressId, title: LocalizableStringDto.KeepAsIs) = client.call<Unit>(call("cancel", id, title))
  override suspend fun hide(id: NetworkProgressId) = client.call<Unit>(call("hide", id))

  companion object : RpcDescriptor<NetworkProgressStateService>(
    "com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService", { id, c -> `NetworkProgressStateService$$rpcServiceStub`(id, c) },
    rpcCallable("getState", rpcType<NetworkProgressState>(), true, rpcParam<NetworkProgressId>("id")) { s, p -> s.getState(p[0] as NetworkProgressId) },
    rpcCallable("getValue", rpcType<Float>(), true, rpcParam<NetworkProgressId>("id")) { s, p -> s.getValue(p[0] as NetworkProgressId) },
    rpcCallable("cancel", rpcType<Unit>(), false, rpcParam<NetworkProgressId>("id"), rpcParam<LocalizableStringDto.KeepAsIs>("title")) { s, p -> s.cancel(p[0] as NetworkProgressId, p[1] as LocalizableStringDto.KeepAsIs) },
    rpcCallable("hide", rpcType<Unit>(), false, rpcParam<NetworkProgressId>("id")) { s, p -> s.hide(p[0] as NetworkProgressId) },
  )
}
