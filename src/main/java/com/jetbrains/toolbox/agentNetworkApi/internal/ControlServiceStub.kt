/*
 * Client stub and descriptor of ControlService, whose methods pass a keepalive stream, disconnect
 * reasons and a list of service names. Stub methods pack their name and arguments into an RpcCall;
 * the suspend ones await one reply, and keepalive gets a Flow back. Only ClassName is suppressed
 * at class level here, so the one unchecked cast in the companion carries its own suppression.
 */
package com.jetbrains.toolbox.agentNetworkApi.internal

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [ControlService] (what the compiler plugin would generate). */
@Suppress("ClassName")
class `ControlService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), ControlService {
  // The client's Flow<Unit> goes out as the call's only argument, while the returned Flow carries
  // the server's side. This makes it the one callable here with a stream in both directions.
  override fun keepalive(clientFlow: Flow<Unit>): Flow<Unit> = client.callServerStreaming(call("keepalive", clientFlow))
  override suspend fun sendClientDisconnect(reason: ClientDisconnectReason) = client.call<Unit>(call("sendClientDisconnect", reason))
  override suspend fun getServerDisconnectReason(): ServerDisconnectReason = client.call(call("getServerDisconnectReason"))
  override suspend fun serverReasonReceived() = client.call<Unit>(call("serverReasonReceived"))
  // The reply is a List<String>, and rpcType<List<String>> keeps that element type because typeOf
  // records type arguments.
  override suspend fun awaitServicesRegistered(): List<String> = client.call(call("awaitServicesRegistered"))

  companion object : RpcDescriptor<ControlService>(
    "com.jetbrains.toolbox.agentNetworkApi.internal.ControlService", { id, c -> `ControlService$$rpcServiceStub`(id, c) },
    rpcCallable("keepalive", rpcType<Unit>(), true, rpcParam<Flow<Unit>>("clientFlow")) { s, p -> @Suppress("UNCHECKED_CAST") s.keepalive(p[0] as Flow<Unit>) },
    rpcCallable("sendClientDisconnect", rpcType<Unit>(), false, rpcParam<ClientDisconnectReason>("reason")) { s, p -> s.sendClientDisconnect(p[0] as ClientDisconnectReason) },
    rpcCallable("getServerDisconnectReason", rpcType<ServerDisconnectReason>(), false) { s, _ -> s.getServerDisconnectReason() },
    rpcCallable("serverReasonReceived", rpcType<Unit>(), false) { s, _ -> s.serverReasonReceived() },
    rpcCallable("awaitServicesRegistered", rpcType<List<String>>(), false) { s, _ -> s.awaitServicesRegistered() },
  )
}
