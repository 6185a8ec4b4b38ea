/*
 * Tallies messages by call id and logs a size summary once traffic pauses. log parses each JSON
 * string message and pushes its shortened call id and length onto a channel. A coroutine started
 * at construction folds these into a map. After debounceTimeout with no new message, it logs
 * per-call totals, largest first, and clears the map.
 */
package com.jetbrains.toolbox.rpc.metrics

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.jsonx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class TransportMetrics(
    private val name: String,
    scope: CoroutineScope,
    private val debounceTimeout: Duration = 1.toDuration(DurationUnit.SECONDS),
) {
    /**
     * Unlimited capacity means the send in log never suspends while waiting for the reporting
     * loop.
     */
    private val logChannel = Channel<Pair<String, Int>>(capacity = Channel.UNLIMITED)

    /**
     * For example, "1:a.b.Foo.`$rpcServiceStub`.`bar$rpcMethod`:2" yields class Foo and method
     * bar.
     */
    private val regex =
        Regex("\\d+:(?:.+\\.)*(?<class>.+)\\.`\\\$rpcServiceStub`\\.`(?<method>.+)\\\$rpcMethod`:\\d+")

    init {
        scope.launch {
            val data = mutableMapOf<String, Metric>()

            while (true) {
                val message = select {
                    logChannel.onReceive {
                        it
                    }
                    // The timeout is armed only when there is something to report, so an idle loop
                    // waits on the channel indefinitely instead of logging empty summaries.
                    if (data.isNotEmpty()) {
                        onTimeout(debounceTimeout) { null }
                    }
                }

                if (message != null) {
                    val (callId, size) = message
                    // Creates a zero metric the first time a call id is seen, then adds one to the
                    // count and the message length to the total.
                    data.compute(callId) { _, metric ->
                        val current = metric ?: Metric(0, 0L)
                        current.copy(
                            count = current.count + 1,
                            totalSize = current.totalSize + size,
                        )
                    }
                } else {
                    // No traffic within the debounce timeout: report the collected metrics and start over
                    val sb = StringBuilder()
                    sb.appendLine(name)
                    // Each line reads total = average * count; three messages of 100, 200 and 300
                    // characters give 600 = 200 * 3.
                    data.entries.sortedByDescending { it.value.totalSize }.forEach { (k, v) ->
                        sb.appendLine("${k.padEnd(60)}: ${getBytes(v.totalSize).padEnd(11)}= ${getBytes(v.avgSize).padEnd(11)}*${v.count}")
                    }
                    val total = data.map { it.value.totalSize }.sum()
                    sb.appendLine("Total: ${getBytes(total)}")
                    Logger.debug(sb.toString())
                    data.clear()
                }
            }
        }
    }


    suspend fun log(message: KrpcTransportMessage) {
        if (message !is KrpcTransportMessage.StringMessage) return

        val result = try {
            Result.success(
                jsonx.decodeFromString(JsonObject.serializer(), message.value)["callId"]?.jsonPrimitive?.content
                    ?.shorten()
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller still stops; any other parse error is logged
            // and the message is skipped.
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }
        result.onFailure {
            Logger.error("Failed to parse '${message.value}': ${it.message}")
        }
        // Messages with no callId field are dropped without logging.
        val callId = result.getOrNull() ?: return
        logChannel.send(callId to message.value.length)
    }

    private fun String.shorten(): String {
        val result = regex.matchEntire(this) ?: return this
        val groups = result.groups
        val clazz = groups["class"]?.value ?: return this
        val method = groups["method"]?.value ?: return this
        return "$clazz.$method"
    }

    /**
     * Sizes under 1024 print with no decimals, larger ones with one.
     */
    private fun getBytes(bytes: Long) = humanFileSize(bytes, if (bytes < 1024) 0 else 1)

    data class Metric(val count: Int, val totalSize: Long) {
        // Integer division rounds down; a zero count gives zero instead of dividing by zero.
        val avgSize = if (count == 0) 0L else totalSize / count
    }

}
