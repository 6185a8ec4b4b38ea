package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.State
import kotlin.reflect.KClass

/**
 * Lookup uses the exact runtime class, so a subclass of a registered state finds no worker and
 * work returns null.
 */
class ChannelStateWorkers(channelStateWorkers: List<ChannelStateWorker<out State>>) {

    /**
     * The cast holds because each worker is keyed by its own getState() class.
     */
    @Suppress("UNCHECKED_CAST")
    private val _channelStateWorkers = channelStateWorkers.associateBy { it.state } as Map<KClass<State>, ChannelStateWorker<State>>

    init {
        // A worker missing from the map was overwritten by another worker for the same state
        channelStateWorkers.forEach { worker ->
            check(_channelStateWorkers.values.contains(worker)) {
                "Single state worker is allowed for a state ${worker.state}: ${worker::class.simpleName} conflicts with ${_channelStateWorkers[worker.state]}"
            }
        }
    }

    /**
     * Handles the [state]. Optionally returns an event to cause the result of the handling.
     */
    suspend fun work(state: State) = _channelStateWorkers[state::class]?.handle(state)
}
