package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlin.Pair

/** Starts a per-channel state collector for every channel in the given models. */
internal class ModelChannelsCollector(
    private val channelFlow: ProducerScope<Pair<ChannelId, ChannelState>>,
) {
    /**
     * Returns right after launching one collector per entry; an empty map launches nothing.
     * Nothing prevents a second collector if the same channel is passed again in a later call.
     */
    suspend fun collect(
        models: Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>,
    ) {
        models.map { it.key to it.value }
            .forEach { (channelId, stateMachine) ->
                // Launched in the caller's context so the collectors end together with it
                channelFlow.launch(currentCoroutineContext()) {
                    ChannelStateCollector(stateMachine, channelFlow, channelId).run()
                }
            }
    }
}
