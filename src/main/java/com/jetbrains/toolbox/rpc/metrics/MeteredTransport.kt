/*
 * Wraps a KrpcTransport and passes every message through unchanged, while one TransportMetrics
 * counts outgoing messages and another counts incoming ones; both run in a scope built on the
 * wrapped transport's coroutine context.
 */
package com.jetbrains.toolbox.rpc.metrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlin.coroutines.CoroutineContext

internal class MeteredTransport(private val transport: KrpcTransport) : KrpcTransport {
    override val coroutineContext: CoroutineContext = transport.coroutineContext
    private val txMetrics = TransportMetrics("sent to Agent", CoroutineScope(coroutineContext))
    private val rxMetrics = TransportMetrics("received from Agent", CoroutineScope(coroutineContext))

    override suspend fun send(message: KrpcTransportMessage) {
        // Counted before sending, so a send that then fails is still counted.
        txMetrics.log(message)
        transport.send(message)
    }

    override suspend fun receive(): KrpcTransportMessage {
        val message = transport.receive()
        rxMetrics.log(message)
        return message
    }
}
