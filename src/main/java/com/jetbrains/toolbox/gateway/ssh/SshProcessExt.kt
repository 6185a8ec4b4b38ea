/*
 * Coroutine helpers for SshProcess that wait on the IO dispatcher for the exit code under a
 * timeout, optionally force-killing the process when it expires, and write a newline-terminated
 * UTF-8 line to the process input.
 */
package com.jetbrains.toolbox.gateway.ssh

import kotlin.text.Charsets
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun SshProcess.awaitOrKill(timeout: Duration): Int =
  withContext(Dispatchers.IO) {
    withTimeoutOrNull(timeout) { awaitFinished() }
  } ?: run {
    // Timed out: force-kill the process and wait for its exit code
    kill(true)
    awaitFinished()
  }

/**
 * Returns null on timeout and does not kill the process.
 */
suspend fun SshProcess.await(timeout: Duration): Int? =
  withContext(Dispatchers.IO) {
    withTimeoutOrNull(timeout) { awaitFinished() }
  }

fun SshProcess.println(str: String) {
  consumeInput((str + "\n").toByteArray(Charsets.UTF_8).inputStream())
}
