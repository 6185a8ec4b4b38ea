package com.jetbrains.toolbox.rpc

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

fun tickerFlow(period: Duration): Flow<Unit> = flow {
    while (true) {
        delay(period)
        emit(Unit)
    }
}

/**
 * @param incoming [Flow] of client pings
 * @param keepaliveTimeout How long to wait for a ping before deciding that the connection has dropped.
 */
suspend fun checkKeepalive(incoming: Flow<Instant>, clock: Clock, keepaliveTimeout: Duration): KeepaliveResult {
    val tickerMapped = tickerFlow(5.seconds).map { clock.now() }
    val modifiedIncoming = flow<Instant?> {
        // The null seed lets combine emit on ticks before any ping arrives, so a client that never
        // pings still times out.
        emit(null)
        emitAll(incoming)
        // The ticker never completes, so the end of incoming pings is signalled explicitly.
        throw NoSuchElementException()
    }
    val startTime = clock.now()
    return try {
        val timedOut = modifiedIncoming
            .combine(tickerMapped) { clientPing, curr -> clientPing to curr }
            .first { (clientPing, curr) ->
                if (clientPing == null)
                    // Checked only on 5 s ticks and strictly greater: with a 15 s timeout and no
                    // pings, this fires at the 20 s tick.
                    curr - startTime > keepaliveTimeout
                else
                    curr - clientPing > keepaliveTimeout
            }
        KeepaliveResult.Timeout(timedOut.first)
    } catch (e: NoSuchElementException) {
        // Signals that the keepalive task should be finished.
        KeepaliveResult.Finished
    }
}
