/*
 * Client stub and descriptor of LogService, which has one server-streaming method. getLogs sends
 * an argument-less RpcCall and returns the Flow of strings from callServerStreaming. On the
 * descriptor side, the invoke lambda passes the service and the raw argument array to
 * LogServiceGetLogsInvokator.call instead of calling getLogs itself.
 */
package com.jetbrains.toolbox.agentNetworkApi.logs

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [LogService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `LogService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), LogService {
  override fun getLogs(): Flow<String> = client.callServerStreaming(call("getLogs"))

  companion object : RpcDescriptor<LogService>(
    "com.jetbrains.toolbox.agentNetworkApi.logs.LogService", { id, c -> `LogService$$rpcServiceStub`(id, c) },
    rpcCallable("getLogs", rpcType<String>(), true) { s, p -> LogServiceGetLogsInvokator.call(s, p) },
  )
}
