/*
 * Feeds an optional starting event into the state machine. A null event does nothing, so the
 * machine keeps its current state.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.State

private suspend fun processInitialEvent(
    initial: ChannelEvent?,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
) {
    initial?.let {
        stateMachine.process(initial)
    }
}
