package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/** Re-emits transition events from a per-channel state machine into the shared outbound [channelFlow]. */
internal class TransitionForwarder(
    private val channelFlow: ProducerScope<TransitionEvent<State, ChannelEvent>>,
) : FlowCollector<TransitionEvent<State, ChannelEvent>> {
    /**
     * send suspends while the channel is full, so a slow consumer holds back the state machine's
     * events instead of dropping transitions.
     */
    override suspend fun emit(value: TransitionEvent<State, ChannelEvent>) {
        channelFlow.send(value)
    }
}
