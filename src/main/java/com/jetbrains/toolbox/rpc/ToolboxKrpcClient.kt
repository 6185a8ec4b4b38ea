/*
 * Client contract that combines a coroutine scope, an RPC client and a deferred reason the server
 * disconnected.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.rpc.RpcClient

interface ToolboxKrpcClient : CoroutineScope, RpcClient {
  val serverDisconnectReason: CompletableDeferred<ServerDisconnectReason>
}
