/*
 * Wraps a channel so that each sent element can reach receivers after an extra latency, read from
 * the settings at send time. Elements with no delay go straight to the unlimited output channel.
 * Delayed ones get a deadline and are queued in an intermediate channel. A coroutine started in
 * the given scope drains that queue in order, waits for each deadline and forwards the element to
 * the output channel, which is all receivers read.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectClause1
import org.tinylog.kotlin.Logger

internal class DelayingChannel<T>(
    id: String,
    private val clock: TimeSource,
    private val settingsFlow: StateFlow<SelfSettings>,
    private val scope: CoroutineScope
) {
    /**
     * deliverAt is an absolute deadline, so the consumer waits only for whatever time remains when
     * it reaches the message.
     */
    private data class TimedMessage<T>(val deliverAt: TimeMark, val data: T)

    private val intermediateChannel: Channel<TimedMessage<T>> = Channel(capacity = Channel.UNLIMITED)
    private val outputChannel: Channel<T> = Channel(capacity = Channel.UNLIMITED)

    // Extra latency is only applied when the internal settings are enabled
    private fun getDelay(): Duration = settingsFlow.value.internal.let {
        when {
            it.enabled -> it.additionalNetworkLatency
            else -> Duration.ZERO
        }
    }

    init {
        // Launched once at construction, so the consumer runs for as long as the scope does.
        consumeDelayChannel("$id input", intermediateChannel, sink = outputChannel::send)
    }

    suspend fun send(elem: T) {
        val d = getDelay()
        when {
            // Because this path skips the queue, an undelayed element can reach receivers before
            // delayed elements that were sent earlier.
            d <= Duration.ZERO -> {
                outputChannel.send(elem)
            }
            else -> {
                // With a 200 ms setting, the deadline is now plus 200 ms.
                intermediateChannel.send(TimedMessage(clock.markNow() + d, elem))
            }

        }
    }

    suspend fun receive(): T {
        return outputChannel.receive()
    }

    fun tryReceive(): T? {
        return outputChannel.tryReceive().getOrNull()
    }

    val onReceiveCatching: SelectClause1<ChannelResult<T>> = outputChannel.onReceiveCatching


    private fun <T> consumeDelayChannel(
        id: String,
        channel: ReceiveChannel<TimedMessage<T>>,
        onDone: suspend () -> Unit = {},
        sink: suspend (T) -> Unit
    ) {
        scope.launch(CoroutineName("$id delaying channel consumer")) {
            channel.consumeEach {
                // elapsedNow is negative until the deadline, so a deadline 150 ms ahead gives a
                // 150 ms sleep, and a passed deadline gives no sleep.
                val sleepTime = -it.deliverAt.elapsedNow()
                if (sleepTime > Duration.ZERO) {
                    delay(sleepTime)
                }
                // Catching sink failures keeps the loop alive for later messages.
                try {
                    sink(it.data)
                } catch (t: Throwable) {
                    Logger.error(t, "Exception in $id delay channel")
                }
            }
            onDone()
        }
    }
}
