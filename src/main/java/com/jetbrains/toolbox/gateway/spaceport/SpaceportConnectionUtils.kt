/*
 * Waits for relay connection data, ties cleanup and logging to coroutine scope cancellation, and
 * runs a handler over an OkHttp WebSocket to the relay. waitForRdConnection polls a fetcher until
 * the returned info holds both the relay link and auth data. withRelayWebSocket opens the socket,
 * passes listener events to a delegate, and cancels the connection scope when the server closes or
 * the socket fails. When the handler returns, the socket is closed with a code and a reason. The
 * two cancellation helpers both rely on invokeOnCancellation.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Repeatedly asks [fetcher] for RD connection info until it contains both the Toolbox relay link
 * and relay auth data.
 *
 * Retries every 500 ms for up to 15 s, and stops early on [TestOnlyIrrecoverableException].
 * Cancellation is propagated immediately.
 */
internal suspend fun waitForRdConnection(connectionLogPrefix: String, fetcher: suspend (String) -> RdConnectionInfo?): RdConnectionInfo {
    val delayBetweenAttemptsMs = 500
    val ideTerminationTimeoutMs = 15_000

    // 15_000 / 500 gives 30 attempts. The 30th unsuccessful attempt throws, so there are at most
    // 29 delays, about 14.5 s plus the time spent fetching.
    val totalAttempts = ideTerminationTimeoutMs / delayBetweenAttemptsMs
    var currentAttempt = 0

    while (true) {
        currentAttempt += 1

        // cancellation is rethrown, any other failure is kept for the retry decision
        val result = try {
            Result.success(fetcher(connectionLogPrefix))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            Result.failure(t)
        }

        val maybeConnectionInfo = result.getOrNull()

        // A failed fetch gives null here. A non-null info missing either field is treated the same
        // way and retried.
        if (maybeConnectionInfo?.toolboxAgentRelayLink != null && maybeConnectionInfo.toolboxAgentRelayAuthData != null) {
            return maybeConnectionInfo
        }

        // give up
        if (totalAttempts == currentAttempt || result.exceptionOrNull() is TestOnlyIrrecoverableException) {
            // A failed fetch becomes the cause of the thrown exception. An incomplete or null info
            // is printed in the message instead.
            if (result.isFailure) {
                throw IllegalStateException("$connectionLogPrefix: Failed to fetch TB connection data", result.exceptionOrNull())
            } else {
                error("$connectionLogPrefix: Failed to fetch TB connection data - maybeConnectionInfo: ${result.getOrNull()}")
            }
        }

        delay(delayBetweenAttemptsMs.toLong()) // retry
    }
}

/**
 * The cause is logged only when it is a real error. A null cause or one that is itself a
 * CancellationException logs just the message.
 */
fun CoroutineScope.logCancellationMessage(logger: Logger, connectionLogPrefix: String) {
    invokeOnCancellation {
        it.cause.apply {
            if (this != null && this !is CancellationException) {
                logger.info("$connectionLogPrefix: scope cancelled with ${it.message}, cause: ${this::class.simpleName}: $message")
            } else {
                logger.info("$connectionLogPrefix: scope cancelled with ${it.message}")
            }
        }
    }
}

/**
 * Because invokeOnCancellation uses Dispatchers.Unconfined, close runs on the thread that resumes
 * the waiting child after the scope is cancelled.
 */
fun CoroutineScope.closeOnCancellation(autoCloseable: AutoCloseable) {
    invokeOnCancellation {
        autoCloseable.close()
    }
}

fun CoroutineScope.invokeOnCancellation(fn: (Throwable) -> Unit) {
    // Unconfined starts the child at once in the caller's thread, so it is already waiting when
    // launch returns. As an uncompleted child, it also keeps the scope's job from completing
    // normally until cancellation.
    launch(Dispatchers.Unconfined) {
        try {
            awaitCancellation()
        } catch (t: Throwable) {
            // fn gets the CancellationException thrown by awaitCancellation. The cancellation
            // reason passed to cancel is its cause.
            fn(t)
        }
    }
}

internal suspend fun <T> withRelayWebSocket(
    logger: Logger,
    connectionLogPrefix: String,
    connectionScope: CoroutineScope,
    relayConnectUri: URI,
    relayToken: String,
    delegate: WebSocketListener,
    fn: suspend (WebSocket) -> T,
): T {
    val restartSessionClientLogPrefix = connectionLogPrefix

    // Each call builds its own client. Pings every 10 s let a dead connection surface through
    // onFailure.
    val client = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .build()

    // newWebSocket returns before the connection is open, so fn may send on a socket that is still
    // connecting.
    val ws = client.newWebSocket(
        Request.Builder()
            .url(relayConnectUri.toString())
            .header("Authorization", relayToken)
            .build(),
        object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                logger.info("$restartSessionClientLogPrefix: RelayWebSocket.onOpen")
                delegate.onOpen(webSocket, response)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                logger.info("$restartSessionClientLogPrefix: RelayWebSocket.onClosing $code, $reason")
                // The server's close frame is answered with a normal 1000 close. The scope is then
                // cancelled so work bound to it stops before the delegate is told.
                webSocket.close(1000, null)
                connectionScope.cancel(CancellationException("received close frame from server code: $code, `$reason`"))
                delegate.onClosing(webSocket, code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                logger.info("$restartSessionClientLogPrefix: RelayWebSocket.onClose $code, $reason")
                connectionScope.cancel(CancellationException("ws closed with code: $code, `$reason`"))
                delegate.onClosed(webSocket, code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                logger.info(t, "$restartSessionClientLogPrefix: RelayWebSocket.onFailure ${t.message}")
                // Connect errors and ping timeouts arrive here and cancel the scope, naming the
                // exception class.
                connectionScope.cancel(CancellationException("ws failed with [${t::class.simpleName}] ${t.message}"))
                delegate.onFailure(webSocket, t, response)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                delegate.onMessage(webSocket, text)
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                delegate.onMessage(webSocket, bytes)
            }
        }
    )

    // runCatching also catches CancellationException, so the socket is closed even when the caller
    // is cancelled.
    val result = runCatching { fn(ws) }

    // For example, a handler that throws IOException closes with 1011, while completion or
    // cancellation closes with 1000.
    val (code, closeReason) = when (val ex = result.exceptionOrNull()) {
        is CancellationException -> 1000 to "ws handler was cancelled with '${ex.message}'"
        null -> 1000 to "ws handler completed"
        else -> 1011 to "ws handler failed with exception [${ex::class.simpleName}] ${ex.message}"
    }

    // A close reason is limited to 123 bytes of UTF-8.
    ws.close(code, truncateUtf8(closeReason, 123))

    // Rethrows the handler's exception, including cancellation, only after the close has been
    // sent.
    return result.getOrThrow()
}

/**
 * Each char encodes to at least one UTF-8 byte, so the cut starts at maxBytes chars and shrinks
 * until it fits. For 100 '€' chars (300 bytes), the cut starts at 100 and ends at 41 chars, which
 * is 123 bytes.
 */
private fun truncateUtf8(text: String, maxBytes: Int): String {
    var end = minOf(text.length, maxBytes)
    // When cutting inside the string, steps back past a high surrogate so a surrogate pair is
    // never split.
    if (end in 1 until text.length && text[end - 1].isHighSurrogate()) end--
    while (text.substring(0, end).toByteArray(Charsets.UTF_8).size > maxBytes) {
        end--
        if (end > 0 && text[end - 1].isHighSurrogate()) end--
    }
    return text.substring(0, end)
}
