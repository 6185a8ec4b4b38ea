/*
 * Serves the Rhizome remote-kernel RPC by delegating to fleet's RemoteKernelImpl. A subscription
 * is flattened into one flow: first the snapshot items, then the vector clock, then the
 * transactions. Incoming transactions pass through one shared bounded channel that feeds the inner
 * kernel's transact loop, and only the call that installs that channel starts the loop.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.RhizomeRemoteKernelSubscriptionCombinedEntity
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import fleet.kernel.Transactor
import fleet.kernel.rebase.InstructionDecoder
import fleet.kernel.rebase.RemoteKernelImpl
import fleet.kernel.rebase.Transaction
import fleet.util.UID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class RhizomeRemoteKernelImpl(transactor: Transactor, private val coroutineScope: CoroutineScope, instructionDecoder: InstructionDecoder) : ToolboxRhizomeRemoteKernelRpc {
    val innerImpl = RemoteKernelImpl(transactor, coroutineScope, instructionDecoder)
    /**
     * The channel stays null until the first transact call, and this code never clears it once it
     * is set.
     */
    val transactChannel = AtomicReference<Channel<Transaction>?>(null)

    override fun getRhizomeSubscription(author: UID?): Flow<RhizomeRemoteKernelSubscriptionCombinedEntity> = channelFlow {
        val innerSub = innerImpl.subscribe(author)
        // The snapshot is fully sent before the vector clock, so the receiver can treat the clock
        // as the marker that the snapshot is complete.
        innerSub.snapshot.toFlow().collect {
            send(RhizomeRemoteKernelSubscriptionCombinedEntity.Snapshot(it))
        }
        send(RhizomeRemoteKernelSubscriptionCombinedEntity.VectorClock(innerSub.vectorClock))
        innerSub.txs.toFlow().collect {
            send(RhizomeRemoteKernelSubscriptionCombinedEntity.Transaction(it))
        }
    }

    override suspend fun transact(data: Transaction) {
        Logger.info("Started transaction ${data.id}")
        val chan = transactChannel.get()
        if (chan != null) {
            // With 64 transactions already buffered, this send suspends, which holds back the
            // caller until the loop catches up.
            chan.send(data)
        } else {
            // The first caller to install the shared channel starts the inner kernel's transact loop in
            // the connection's scope (the loop lasts while the channel is open, and the UI process sends
            // its next transaction only once this call returns)
            val newChannel = Channel<Transaction>(64)
            // Queuing before the channel is published means the loop finds this transaction
            // waiting. The new channel is empty, so this send does not suspend.
            newChannel.send(data)
            // A null result means this call won the race to install the channel.
            val otherChannel = transactChannel.compareAndExchange(null, newChannel)
            if (otherChannel == null) {
                coroutineScope.launch { innerImpl.transact(newChannel) }
            } else {
                // A caller that lost the race resends its transaction to the winner's channel, and
                // its own unused channel is dropped. For example, if calls A and B race, A
                // installs its channel and B's transaction ends up in A's channel, so it is
                // delivered once.
                otherChannel.send(data)
            }
        }
        Logger.info("Done with transaction ${data.id}")
    }
}
