/*
 * Client stub and descriptor of EnterpriseAuthenticationService. Two suspend methods send an
 * RpcCall and await a Unit reply, and tokenRefreshRequests opens a server stream of strings. The
 * companion describes the same three methods by name. Its invoke lambdas rebuild each call from
 * the argument array, in the order the stub packed it.
 */
package com.jetbrains.toolbox.agentNetworkApi.enterprise

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.accounts.AuthToken
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [EnterpriseAuthenticationService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `EnterpriseAuthenticationService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), EnterpriseAuthenticationService {
  // The three arguments travel as [baseUrl, configBytes, authorization], so the companion reads
  // them back as p[0], p[1] and p[2]. Reordering either side breaks those casts.
  override suspend fun joinOrganization(baseUrl: String, configBytes: ByteArray, authorization: AuthToken) = client.call<Unit>(call("joinOrganization", baseUrl, configBytes, authorization))
  override suspend fun leaveOrganization() = client.call<Unit>(call("leaveOrganization"))
  // This method does not suspend: callServerStreaming returns a Flow at once. That matches
  // nonSuspend = true below, where the declared type is the element type String rather than Flow.
  override fun tokenRefreshRequests(): Flow<String> = client.callServerStreaming(call("tokenRefreshRequests"))

  companion object : RpcDescriptor<EnterpriseAuthenticationService>(
    "com.jetbrains.toolbox.agentNetworkApi.enterprise.EnterpriseAuthenticationService", { id, c -> `EnterpriseAuthenticationService$$rpcServiceStub`(id, c) },
    rpcCallable("joinOrganization", rpcType<Unit>(), false, rpcParam<String>("baseUrl"), rpcParam<ByteArray>("configBytes"), rpcParam<AuthToken>("authorization")) { s, p -> s.joinOrganization(p[0] as String, p[1] as ByteArray, p[2] as AuthToken) },
    rpcCallable("leaveOrganization", rpcType<Unit>(), false) { s, _ -> s.leaveOrganization() },
    rpcCallable("tokenRefreshRequests", rpcType<String>(), true) { s, _ -> s.tokenRefreshRequests() },
  )
}
