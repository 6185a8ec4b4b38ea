/*
 * Client stub and descriptor of NetworkDataService. Each override packs its method name and
 * argument into an RpcCall and lets the RpcClient send it and await one reply. The companion lists
 * the same two methods by name, with invoke lambdas that unpack the argument array and call a real
 * service. The name strings on both sides must agree, or getCallable finds nothing for the call.
 */
package com.jetbrains.toolbox.agentNetworkApi.data

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [NetworkDataService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `NetworkDataService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), NetworkDataService {
  // client.call takes its result type, String?, from the override's return type, and the companion
  // declares the same nullable type with rpcType<String?>.
  override suspend fun getText(id: DataIdDto.TextIdDto): String? = client.call(call("getText", id))
  override suspend fun getImageById(id: DataIdDto.ImageIdDto): SerializableImageData? = client.call(call("getImageById", id))

  // The factory lambda is what createInstance calls, building one stub per service id and client.
  // The single id argument is read back as p[0] and cast to the id subtype that each method takes.
  companion object : RpcDescriptor<NetworkDataService>(
    "com.jetbrains.toolbox.agentNetworkApi.data.NetworkDataService", { id, c -> `NetworkDataService$$rpcServiceStub`(id, c) },
    rpcCallable("getText", rpcType<String?>(), false, rpcParam<DataIdDto.TextIdDto>("id")) { s, p -> s.getText(p[0] as DataIdDto.TextIdDto) },
    rpcCallable("getImageById", rpcType<SerializableImageData?>(), false, rpcParam<DataIdDto.ImageIdDto>("id")) { s, p -> s.getImageById(p[0] as DataIdDto.ImageIdDto) },
  )
}
