/*
 * An enum with a single constant, Rpc, and no other members.
 */
package com.jetbrains.toolbox.rpc

internal enum class RpcSerializer {
  Rpc
}
