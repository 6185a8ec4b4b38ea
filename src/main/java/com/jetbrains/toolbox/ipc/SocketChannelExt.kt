package com.jetbrains.toolbox.ipc

import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import kotlin.text.Charsets
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.delay

/**
 * Sends the whole buffer, then shuts down output, so the peer's readUntilEof sees EOF. This allows
 * one message per connection.
 */
suspend fun SocketChannel.writeOnce(buf: ByteBuffer, logLine: (String) -> Unit) {
  require(!isBlocking) // non-blocking is expected

  val valueBytes = buf.remaining()
  while (buf.hasRemaining()) {
    val bw = this.write(buf)
    // Zero bytes written means the send buffer is full.
    if (bw == 0) {
      // give the peer a moment to read
      if (buf.hasRemaining()) {
        delay(100.milliseconds)
      }
    }
  }

  shutdownOutput()

  logLine("written $valueBytes bytes")
}

/**
 * @param buf a buffer to read data to, must be accessible via `buf.array()`
 * @param socketTimeout how much time to wait for the data to be read until EOF is first encountered
 * @param logLine logging function to log the reading
 */
suspend fun SocketChannel.readUntilEof(buf: ByteBuffer, socketTimeout: Duration, logLine: (String) -> Unit): String {
  require(!isBlocking) // non-blocking is expected

  // Discards earlier contents; the result covers only this read.
  buf.clear()
  val started = System.nanoTime()
  while (buf.hasRemaining()) {
    val br = this.read(buf)
    if (br == 0) {
      // give the peer a moment to write
      delay(100)
    }

    if (br == -1) {
      shutdownInput()
      buf.flip() // present the buffer for reading
      val bytesRead = buf.limit()
      logLine("read $bytesRead bytes total")
      return String(buf.array(), 0, bytesRead, Charsets.UTF_8)
    }

    val elapsed = (System.nanoTime() - started).nanoseconds
    // The timeout covers the whole read since it started, not the gap between reads. It is checked
    // only after each read attempt.
    if (elapsed > socketTimeout) {
      throw IpcTimeoutException("Read timed out after $socketTimeout ms")
    }
  }

  // A message must be smaller than the buffer's capacity, because a full buffer exits the loop
  // before EOF is seen.
  error("didn't read EOF until the buffer has ended")
}
