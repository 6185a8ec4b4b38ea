/*
 * Opens a TCP socket to a remote host through the SSH process's SOCKS dynamic-forwarding port,
 * listening on the given local address. createSocketOverProxy builds the proxy and
 * retryWithFastReturn makes up to three connect attempts. A failed attempt is followed by a delay
 * of 2, 4, then 8 seconds. The retries stop early, returning null, once the process is dead or has
 * reported that forwarding is prohibited. A null result is turned into an exception for the
 * caller.
 */
@file:JvmName("SshPortForwarderKt")

package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.ssh.validation.SshValidationFailure

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

import org.tinylog.kotlin.Logger

private const val ESTABLISH_CONNECTION_RETRY_INTERVAL_MS = 100L

internal suspend fun createSocketOverProxy(
    sshProcess: SshProcess,
    localAddress: InetAddress,
    remoteAddress: InetAddress,
    remotePort: Int
): Socket {
    // With no dynamic port the call throws IllegalStateException before any connect attempt.
    val dynamicProxy = checkNotNull(sshProcess.dynamicForwardingPort) {
        "The SSH process doesn't allocate dynamic proxy port"
    }

    val proxy = Proxy(
        Proxy.Type.SOCKS,
        InetSocketAddress(localAddress, dynamicProxy)
    )

    val socket = retryWithFastReturn(sshProcess, proxy, remoteAddress, remotePort, dynamicProxy)
    // Whether the loop gave up early or ran out of attempts, null ends here as
    // IllegalStateException, with process liveness in the message.
    return checkNotNull(socket) {
        "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via $dynamicProxy dynamic proxy. process_alive=${sshProcess.isAlive}"
    }
}

private suspend fun retryWithFastReturn(
    sshProcess: SshProcess,
    proxy: Proxy,
    remoteAddress: InetAddress,
    remotePort: Int,
    dynamicProxy: Int
): Socket? {
    val attempts = 3
    // The delay is doubled after each failed attempt, so the worst case waits 2 + 4 + 8 = 14
    // seconds, including a wait after the last attempt.
    var delayDuration = 2.toDuration(DurationUnit.SECONDS)
    repeat(attempts) { attempt ->
        try {
            if (!sshProcess.isAlive) return null
            // don't waste time and return early if port forwarding is prohibited on the target machine
            val failures = sshProcess.sshFailures
            // Read before every attempt, so a failure reported mid-retry still stops the loop.
            if (failures.value.any { it == SshValidationFailure.SimpleValidationFailures.FORWARDING_PROHIBITED }) return null

            try {
                val s = Socket(proxy)
                // This bounds blocking reads on the returned socket to 30 seconds; it does not
                // limit connect itself.
                s.soTimeout = 30000
                return s.apply {
                    connect(InetSocketAddress(remoteAddress, remotePort))
                }
            } catch (t: Throwable) {
                // The attempt number is logged 1-based, and the loop then falls through to the
                // delay.
                Logger.info(
                    t,
                    "Failed to connect to ${remoteAddress.hostAddress}:$remotePort via $dynamicProxy dynamic proxy. process_alive=${sshProcess.isAlive}, attempt=${attempt + 1}"
                )
            }
        } catch (e: Exception) {
            // ignore
        }
        delay(delayDuration)
        delayDuration *= 2.0
    }
    return null
}
