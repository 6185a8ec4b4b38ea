/*
 * Implements a KRPC transport by pumping text lines between a remote Toolbox process's reader and
 * writer and two DelayingChannel queues. Nothing runs until the `started` deferred completes,
 * either at construction when `eagerly` is true or later through startTransport. A launched job
 * then runs one reader thread and one writer thread and waits for whichever finishes first.
 * Cancelling that job interrupts both threads. The KrpcTransport object uses the job as its
 * coroutine context.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.selects.select
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import org.tinylog.kotlin.Logger

/**
 * KRPC transport over the reader and writer of a remote Toolbox process.
 * Messages are sent as lines prefixed with "RPC ", the last line of a message with "RPC _END ".
 */
class RemoteToolboxStreamTransportImpl(
    private val remoteToolboxProcess: RemoteToolboxProcess,
    private val outerScope: CoroutineScope,
    private val eagerly: Boolean,
    settingsFlow: StateFlow<SelfSettings>
) : RemoteToolboxStreamTransport {
    val address = remoteToolboxProcess.address

    private val reader = remoteToolboxProcess.reader
    private val writer = remoteToolboxProcess.writer

    // write pump client
    private val _write = DelayingChannel<String>(
        remoteToolboxProcess.address,
        TimeSource.Monotonic,
        settingsFlow,
        outerScope
    )

    // read pump client
    private val _incoming =
        DelayingChannel<KrpcTransportMessage>(
            remoteToolboxProcess.address,
            TimeSource.Monotonic,
            settingsFlow,
            outerScope
        )

    /**
     * Gates start(): the launched job suspends on it. It is completed either by init or by
     * startTransport, and a second completion has no effect.
     */
    private val started = CompletableDeferred<Unit>()

    init {
        if (eagerly) {
            started.complete(Unit)
        }
    }

    /**
     * Initialising this property calls start(), so the pump job exists as soon as the instance is
     * built, even while it is still waiting on `started`.
     */
    override val krpcTransport: KrpcTransport = object : KrpcTransport {
        val transportJob = start()
        // The launched Job is the whole context, so the transport's lifetime ends when start()
        // cancels it.
        override val coroutineContext: CoroutineContext = transportJob

        override suspend fun send(message: KrpcTransportMessage) {
            if (message !is KrpcTransportMessage.StringMessage) throw IllegalStateException("Only string messages are supported")

            _write.send(message.value)
        }

        override suspend fun receive(): KrpcTransportMessage  {
            return _incoming.receive()
        }
    }

    override fun startTransport() {
        started.complete(Unit)
    }

    /**
     * select returns the Result of whichever async finishes first. A failure is only logged, never
     * rethrown. Cancelling the launch then cancels the remaining async child, whose
     * invokeOnCancellation interrupts its thread.
     */
    private fun start() = outerScope.launch {
        started.await()
        // the transport finishes as soon as either the reader or the writer finishes
        val result = select {
            async(Dispatchers.IO) {
                readCoroutine()
            }.onAwait { result -> result }

            async(Dispatchers.IO) {
                writeCoroutine()
            }.onAwait { result -> result }
        }.onFailure { e ->
            Logger.warn(e, "Transport for address: ${remoteToolboxProcess.address} finished exceptionally")
        }

        this@launch.cancel("Transport for address: ${remoteToolboxProcess.address} finished")
    }

    private suspend fun readCoroutine(): Result<Unit> {
        // The blocking reads run on a dedicated daemon thread. The coroutine resumes from that
        // thread's finally block with success or failure.
        return suspendCancellableCoroutine { cont ->
            val threadName = "${remoteToolboxProcess.address}-reader"

            val readerThread = thread(
                start = true,
                isDaemon = true,
                name = threadName
            ) {
                var exception: Throwable? = null
                val buffer = StringBuilder()

                try {
                    while (true) {
                        // A null line means end of stream and ends the loop normally, which yields
                        // success.
                        val line = reader.readLine() ?: break

                        if (line.isNotBlank()) {
                            Logger.debug("Received message, size: ${line.length}")
                            // "RPC _END " also starts with "RPC ", so the end marker is tested
                            // inside this branch before the plain prefix is stripped. For example,
                            // "RPC ab" followed by "RPC _END cd" yields one message "abcd".
                            if (line.startsWith("RPC ")) {
                                if (line.startsWith("RPC _END ")) {
                                    buffer.append(line.removePrefix("RPC _END "))
                                    val message = KrpcTransportMessage.StringMessage(buffer.toString())

                                    // runBlocking bridges this plain thread to the suspending
                                    // send, holding the reader until send returns.
                                    runBlocking {
                                        _incoming.send(message)
                                    }

                                    // The buffer is cleared only after a message is emitted, so
                                    // continuation lines accumulate across reads.
                                    buffer.clear()
                                } else {
                                    buffer.append(line.removePrefix("RPC "))
                                }
                            } else {
                                // Lines without the prefix are logged and dropped, and they leave
                                // any partial buffer untouched.
                                Logger.info("Unexpected data received from ${remoteToolboxProcess.address}. Got line '$line'")
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                    // interrupted on cancellation
                } catch (t: Throwable) {
                    exception = t
                    Logger.debug(t, "$threadName finished due to exception")
                } finally {
                    Logger.info("Reader thread for $address finished")

                    if (exception != null) {
                        // An InterruptedException leaves `exception` null, so a
                        // cancellation-driven stop resumes with success.
                        cont.resume(Result.failure(exception))
                    } else {
                        cont.resume(Result.success(Unit))
                    }
                }
            }

            cont.invokeOnCancellation {
                readerThread.interrupt()
            }
        }
    }

    private suspend fun writeCoroutine(): Result<Unit> {

        return suspendCancellableCoroutine { cont ->
            var exception: Throwable? = null
            val threadName = "${remoteToolboxProcess.address}-writer"
            val writerThread = thread(
                start = true,
                isDaemon = true,
                name = threadName
            ) {
                try {
                    while (true) {
                        // Each payload is received and written in turn. The loop ends only through
                        // an exception, including interruption on cancellation.
                        runBlocking {
                            sendPayload(_write.receive())
                        }
                    }
                } catch (e: InterruptedException) {
                    // interrupted on cancellation
                } catch (t: Throwable) {
                    exception = t
                    Logger.info(t, "$threadName finished due to exception")
                } finally {
                    Logger.info("Reader thread for $address finished")

                    val error = exception
                    if (error != null) {
                        cont.resume(Result.failure(error))
                    } else {
                        cont.resume(Result.success(Unit))
                    }
                }
            }

            cont.invokeOnCancellation {
                writerThread.interrupt()
            }
        }
    }

    private fun sendPayload(payload: String) {
        val sb = StringBuilder()

        // Payloads are split into 32768-character pieces. For example, 70000 characters become
        // 32768, 32768 and 4464. The first two lines get "RPC " and the last gets "RPC _END ". An
        // empty payload yields no chunks, so nothing but an empty write happens.
        val partialPayloads = payload.chunked(32 * 1024)
        partialPayloads.forEachIndexed { index, it ->
            sb.append(if (index == partialPayloads.size - 1) "RPC _END " else "RPC ")
            sb.append(it)
            sb.append('\n')
        }

        // All lines of one payload go out in a single write and flush.
        writer.write(sb.toString())
        writer.flush()
    }
}
