/*
 * Result of opening an RPC connection: either a connected client or the handshake failure.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.model.HandshakeResult

sealed interface RpcConnectionResult {
  data class Success(val client: ToolboxKrpcClient) : RpcConnectionResult
  data class Failure(val handshakeFailure: HandshakeResult.Failed) : RpcConnectionResult
}
