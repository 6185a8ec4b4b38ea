/*
 * Keeps a log prefix in the coroutine's SLF4J MDC under the key "prefix", so nested calls build a
 * chain of prefixes. withAppendedLogPrefix reads the current prefix and runs its block in a new
 * MDC context; with "a > " in place, appending "b" gives "a > b > ".
 */
package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.slf4j.MDCContext
import okio.Path

/**
 * A null prefix gives MDCContext(), which captures the thread's current MDC map.
 */
fun logPrefixContext(prefix: String?): CoroutineContext.Element = prefix?.let { MDCContext(mapOf("prefix" to "$it > ")) }
    ?: MDCContext()

private suspend fun <T> withNewLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
    return withContext(logPrefixContext(prefix), block)
}

suspend fun <T> withAppendedLogPrefix(prefix: String, block: suspend CoroutineScope.() -> T): T {
    return withNewLogPrefix(currentCoroutineContext()[MDCContext]?.contextMap?.get("prefix")?.let { "$it$prefix" }
        ?: prefix, block)
}

suspend fun currentMdcContext() = currentCoroutineContext().currentMdcContext()

/**
 * Returns the MDC element, or an empty context when there is none, so the result can always be
 * added to another context with +.
 */
fun CoroutineContext.currentMdcContext() = this[MDCContext] ?: EmptyCoroutineContext

val remoteDevStartupLogsDirectory: Path = getLogsDirectory().resolve("RemoteDevStartupLogs")
