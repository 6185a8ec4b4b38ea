/*
 * Turns one combined RPC stream into a RemoteKernel.Subscription. A collector launched in the
 * given scope sends snapshot entities, the vector clock and transactions to separate sinks, and
 * the function suspends until the clock arrives.
 */
package com.jetbrains.toolbox.frontend

import fleet.kernel.DurableSnapshot
import fleet.kernel.rebase.RemoteKernel
import fleet.rpc.core.toRpc
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

// Splits the combined subscription stream into the snapshot, vector clock and transaction parts
// of a RemoteKernel.Subscription
suspend fun ToolboxRhizomeRemoteKernelRpc.subscribe(
    scope: CoroutineScope,
    author: UID?,
): RemoteKernel.Subscription {
    val subscription = getRhizomeSubscription(author)
    // Unlimited buffer lets the collector push every snapshot entity before anyone reads them,
    // because the return below waits for the clock first.
    val snapshotChannel = Channel<DurableSnapshot.DurableEntity>(Channel.UNLIMITED)
    // No buffer, so the collector waits at each transaction until the consumer takes it.
    val transactionChannel = Channel<RemoteKernel.Broadcast>()
    val vectorClockCompletableDeferred = CompletableDeferred<Map<UID, Long>>()
    scope.launch {
        subscription.collect {
            when (it) {
                is RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot -> {
                    snapshotChannel.send(it.entity)
                }

                is RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock -> {
                    // The clock marks the end of the snapshot, and closing the channel lets the
                    // snapshot flow complete.
                    vectorClockCompletableDeferred.complete(it.clock)
                    snapshotChannel.close()
                }

                is RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction -> {
                    transactionChannel.send(it.tx)
                }
            }
        }
    }
    return RemoteKernel.Subscription(
        snapshot = snapshotChannel.consumeAsFlow().toRpc(),
        vectorClock = vectorClockCompletableDeferred.await(),
        transactions = transactionChannel.consumeAsFlow().toRpc()
    )
}
