/*
 * Defines the three serializable element kinds a remote kernel subscription stream can carry: a
 * durable entity snapshot, a vector clock of counters keyed by UID, or a broadcast transaction.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
sealed interface RhizomeRemoteKernelSubscriptionCombinedEntity {
  @Serializable
  data class Snapshot(val entity: DurableSnapshot.DurableEntity) : RhizomeRemoteKernelSubscriptionCombinedEntity
  @Serializable
  data class VectorClock(val clock: Map<UID, Long>) : RhizomeRemoteKernelSubscriptionCombinedEntity
  @Serializable
  data class Transaction(val tx: RemoteKernel.Broadcast) : RhizomeRemoteKernelSubscriptionCombinedEntity
}
