// Stand-in for fleet.rpc.core (not served by any registry here): a flow handed across an RPC boundary.
package fleet.rpc.core

import kotlinx.coroutines.flow.Flow

class RpcFlow<T>(private val flow: Flow<T>) {
  fun toFlow(): Flow<T> = flow
}

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
