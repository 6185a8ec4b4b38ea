/*
 * Adapts a Toolbox RPC endpoint to the Fleet RemoteKernel interface. Subscriptions are delegated
 * along with the stored coroutine scope, and transactions are streamed to the remote from a job
 * launched in that scope.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import com.jetbrains.toolbox.frontend.subscribe
import fleet.kernel.rebase.RemoteKernel
import fleet.kernel.rebase.Transaction
import fleet.util.UID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch

class ToolboxRemoteKernel(
  private val actualRemote: ToolboxRhizomeRemoteKernelRpc,
  private val coroutineScope: CoroutineScope,
) : RemoteKernel{

  override suspend fun subscribe(author: UID?): RemoteKernel.Subscription {
    // The imported subscribe extension takes the scope as well as the author.
    return actualRemote.subscribe(coroutineScope, author)
  }

  // Forwards each frontend transaction to the remote without waiting for the channel to drain
  override suspend fun transact(frontendTxs: ReceiveChannel<Transaction>) {
    // transact returns once the job starts; the loop ends when frontendTxs is closed.
    coroutineScope.launch {
      for (tx in frontendTxs) {
        actualRemote.transact(tx)
      }
    }
  }

}
