/*
 * Sends one text request from a secondary process to the main instance over a Unix domain socket
 * and returns its one text reply. Both public calls build an IpcRequest carrying this process's
 * pid and pass it to the private sendToMain. That method connects through getConnectedChannel,
 * writes the encoded bytes, then reads the reply with readUntilEof, bounded by socketTimeout. The
 * healthcheck gives up on the first failed connect, while the command-line request retries every
 * 500 ms until socketTimeout. All progress logging goes through writeLn, which picks tinylog or
 * the bootstrap logger.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.delay
import org.tinylog.Level
import org.tinylog.kotlin.Logger

class SecondaryInstance internal constructor(
    private val logger: BootstrapLogger,
    private val pid: Long,
    private val socketPath: Path,
    private val socketTimeout: Duration
) : IpcStartResult {

    /**
     * Does not wait for the main instance to listen, so a missing main instance surfaces as the
     * connection exception itself. A reply that fails to parse raises IllegalStateException
     * through error, and any other message type raises IllegalArgumentException through require.
     */
    suspend fun getMainInstancePid(logLevel: Level): Long {
        val message = IpcRequest.HealthcheckRequest(pid)
        val reply = sendToMain(message, false, logLevel)
        val parsed = try {
            IpcRequest.parseMessage(reply)
        } catch (_: IpcRequestParseException) {
            error("unexpected response from the main instance: $reply")
        }
        require(parsed is IpcRequest.HealthcheckResponse) { "unexpected response from the main instance: ${parsed.blurredMessage}" }
        return parsed.pid
    }

    /**
     * Waits for the main instance to start listening before sending this process's arguments; a
     * reply that CommandLineResult cannot parse becomes MalformedCliResponseException.
     */
    suspend fun sendToMain(isAgent: Boolean, cli: ApplicationStartInfo): CommandLineResult {
        val message = IpcRequest.SecondaryCliRequest(isAgent, cli.arguments.toList(), pid)
        val reply = sendToMain(message, true, Level.INFO)
        val result = CommandLineResult.parse(reply)
        if (result == null) {
            throw MalformedCliResponseException(reply)
        }
        writeLn(Level.INFO, "Got reply from the main instance")
        return result
    }

    private suspend fun sendToMain(value: IpcRequest, waitForMainInstanceListening: Boolean, logLevel: Level): String {
        val valueBytes = value.message.encodeToByteArray()
        // The limit matches the 16384-byte buffer allocated below. Because the check is strict, a
        // payload of exactly 16384 bytes is rejected too.
        require(valueBytes.size < 16384) { "too much data to send: ${valueBytes.size} bytes, max is 16384 bytes" }


        val socketAddress = UnixDomainSocketAddress.of(socketPath)
        writeLn(logLevel, "Connecting to $socketAddress")
        var connectedChannel: SocketChannel? = null

        val started = System.nanoTime()
        // retry until the main instance accepts the connection or the timeout expires
        while (connectedChannel == null) {
            try {
                connectedChannel = getConnectedChannel(socketAddress, logLevel)
            } catch (e: Throwable) {
                // When not waiting, the first failure is rethrown unchanged. When waiting, each
                // failure is checked against one overall deadline, so a 5 s timeout allows roughly
                // ten 500 ms retries.
                if (!waitForMainInstanceListening) {
                    throw e
                }
                val now = System.nanoTime()
                if ((now - started).nanoseconds > socketTimeout) {
                    throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
                }

                // The reason is matched on the exception message text only, so it is null whenever
                // the platform words the error differently, and the log line then has no reason.
                val explanation = when {
                    e is ConnectException && e.message?.contains("refused") == true -> "no one is listening at $socketAddress"
                    e is SocketException && e.message?.contains("maximum connections reached") == true -> "out of ports"
                    else -> null
                }
                val reason = explanation?.let { ". Most likely reason: $it." } ?: ""
                if (waitForMainInstanceListening) {
                    writeLn(Level.INFO, "Failed to connect to $socketAddress$reason")
                } else {
                    val failure = "Failed to connect to $socketAddress$reason"
                    if (logger.isTinylogEnabled)
                        Logger.warn(e, failure)
                    else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, failure, e))
                        logger.writeln(Level.WARN, "$failure\n$e")
                    }
                }
                delay(500.milliseconds)
            }
        }

        // use closes the channel after the reply is read or when writing or reading throws.
        return connectedChannel.use { chan ->
            val buf = ByteBuffer.allocate(16384)
            buf.put(valueBytes)
            // flip sets the limit to the request length and the position to zero, so only the
            // request bytes are written.
            buf.flip()
            chan.writeOnce(buf) { message ->
                writeLn(logLevel, message)
            }
            writeLn(logLevel, "waiting for response")
            chan.readUntilEof(buf, socketTimeout) { writeLn(logLevel, it) }
        }
    }

    private suspend fun getConnectedChannel(
        socketAddress: UnixDomainSocketAddress,
        logLevel: Level
    ): SocketChannel {
        val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        try {
            // Non-blocking mode lets the pending connect be polled with finishConnect and
            // suspending delays instead of blocking the thread.
            channel.configureBlocking(false)
            val started = System.nanoTime()
            // A true result means the connection completed at once and no polling is needed.
            if (channel.connect(socketAddress)) {
                return channel
            }
            while (!channel.finishConnect()) {
                writeLn(logLevel, "finishConnect didn't succeed instantly, retrying in 100ms")
                val now = System.nanoTime()
                if ((now - started).nanoseconds > socketTimeout) {
                    throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
                }
                delay(100.milliseconds)
            }
            writeLn(logLevel, "Connected to $socketAddress")
            return channel
        } catch (e: Throwable) {
            channel.close()
            throw e
        }
    }

    /**
     * INFO messages are always logged, and any other level is logged as TRACE only when trace is
     * enabled. Without tinylog, entries go into the bootstrap logger's message list and through
     * its writeln.
     */
    private fun writeLn(level: Level, message: String) {
        if (level == Level.INFO) {
            if (logger.isTinylogEnabled)
                Logger.info(message)
            else {
                logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                logger.writeln(Level.INFO, message)
            }
        } else if (logger.isTraceEnabled()) {
            if (logger.isTinylogEnabled)
                Logger.trace(message)
            else {
                logger.messages.add(BootstrapLogger.LogEntry(Level.TRACE, message))
                logger.writeln(Level.TRACE, message)
            }
        }
    }
}
