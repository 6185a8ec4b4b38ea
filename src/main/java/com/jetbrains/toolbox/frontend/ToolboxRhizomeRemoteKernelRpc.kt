package com.jetbrains.toolbox.frontend

import fleet.kernel.rebase.Transaction
import fleet.util.UID
import kotlinx.coroutines.flow.Flow
import kotlinx.rpc.annotations.Rpc

@Rpc
interface ToolboxRhizomeRemoteKernelRpc {
  /**
   * Snapshot may be null; the stream mixes all three entity kinds.
   */
  fun getRhizomeSubscription(snapshot: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity>

  suspend fun transact(tx: Transaction)
}
