package com.jetbrains.toolbox.gateway.remote

import com.jetbrains.toolbox.accounts.AuthToken
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.serialization.Serializable

/** The JetBrains Account signed in here, with its authorization, as sent to a remote Toolbox agent. */
@Serializable
data class JBAccountData(val account: JetBrainsAccount, val authorization: AuthToken)

/**
 * Hands the JetBrains Account of this Toolbox to the remote Toolbox agent.
 */
@Rpc
interface JBAuthenticationService {
    /** Streams the ids of the accounts whose token the agent wants refreshed. */
    fun tokenRefreshRequests(): Flow<String>

    suspend fun handleCredentials(credentials: JBAccountData)
}

/** The kRPC client stub and descriptor of [JBAuthenticationService] (what the compiler plugin would generate). */
@Suppress("ClassName")
class `JBAuthenticationService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), JBAuthenticationService {
    override fun tokenRefreshRequests(): Flow<String> = client.callServerStreaming(call("tokenRefreshRequests"))
    override suspend fun handleCredentials(credentials: JBAccountData) = client.call<Unit>(call("handleCredentials", credentials))

    companion object : RpcDescriptor<JBAuthenticationService>(
        "com.jetbrains.toolbox.gateway.remote.JBAuthenticationService", { id, c -> `JBAuthenticationService$$rpcServiceStub`(id, c) },
        rpcCallable("tokenRefreshRequests", rpcType<String>(), true) { s, _ -> s.tokenRefreshRequests() },
        rpcCallable("handleCredentials", rpcType<Unit>(), false, rpcParam<JBAccountData>("credentials")) { s, p -> s.handleCredentials(p[0] as JBAccountData) },
    )
}
