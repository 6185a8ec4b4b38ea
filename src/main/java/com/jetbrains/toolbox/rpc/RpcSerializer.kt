package com.jetbrains.toolbox.rpc

private enum class RpcSerializer {
  Rpc
}
