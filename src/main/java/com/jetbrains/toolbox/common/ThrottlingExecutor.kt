package com.jetbrains.toolbox.common

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A small utility for submitting actions on a coroutine scope, but ensuring there is some throttle between executing two consecutive actions.
 */
class ThrottlingExecutor(private val period: Duration, coroutineScope: CoroutineScope) {
    /**
     * Conflated: while an action runs or the delay waits, only the latest submitted block is kept.
     */
    private val channel: Channel<() -> Unit> = Channel(Channel.CONFLATED)

    init {
        coroutineScope.launch {
            for (action in channel) {
                action()
                // Enforces at least one period between the end of one action and the start of the
                // next.
                delay(period)
            }
        }
    }

    fun execute(block: () -> Unit) {
        channel.trySend(block)
    }
}
