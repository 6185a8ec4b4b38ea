/*
 * Forwards every transition event of one channel's state machine into a shared producer scope
 * through a TransitionForwarder; TransitionsSync launches one run per channel and cancels that job
 * when the channel leaves the models.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope

/** Subscribes to [stateMachine].events and forwards them to [channelFlow]. */
internal class TransitionsCollector(
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val channelFlow: ProducerScope<TransitionEvent<State, ChannelEvent>>,
) {
    suspend fun run() {
        // Plain collect keeps every event, since each send suspends until channelFlow accepts it.
        stateMachine.events.collect(TransitionForwarder(this.channelFlow))
    }
}
