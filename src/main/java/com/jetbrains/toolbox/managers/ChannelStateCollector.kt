/*
 * Pushes each state of one channel's state machine, paired with that channel's id, into a shared
 * producer scope; ModelChannelsCollector launches one such run per channel.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.collectLatest
import kotlin.Pair

/** Forwards the latest state of a single channel into [channelFlow]. */
internal class ChannelStateCollector(
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val channelFlow: ProducerScope<Pair<ChannelId, ChannelState>>,
    private val channelId: ChannelId,
) {
    suspend fun run() {
        // collectLatest cancels a send still suspended on an older state once a newer state
        // arrives, so a slow consumer skips stale states.
        stateMachine.state.collectLatest {
            channelFlow.sendChannelState(channelId, it)
        }
    }
}
