/*
 * Wraps an InputStream and adds every byte it hands out to bytesReceived in a shared
 * TransportStatistics state flow. Each read and skip calls the inner stream first and records only
 * a positive count, so end of stream and zero-length reads leave the totals unchanged.
 */
package com.jetbrains.toolbox.rpc

import java.io.InputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class StatsInputStream(
  private val inner: InputStream,
  private var statsFlow: MutableStateFlow<TransportStatistics>
) : InputStream() {
  private fun accumulateStats(count: Long) {
    statsFlow.update { it.copy(bytesReceived = it.bytesReceived + count) }
  }

  override fun close() {
    inner.close()
  }

  override fun mark(readlimit: Int) {
    inner.mark(readlimit)
  }

  override fun markSupported(): Boolean {
    return inner.markSupported()
  }

  override fun read(): Int {
    val result = inner.read()
    if (result != -1) {
      accumulateStats(1)
    }
    return result
  }

  /**
   * A request for 10 bytes that returns 4 adds 4; bytes read again after reset are counted again.
   */
  override fun read(b: ByteArray?, off: Int, len: Int): Int {
    val result = inner.read(b, off, len)
    if (result > 0) {
      accumulateStats(result.toLong())
    }
    return result
  }

  override fun reset() {
    inner.reset()
  }

  override fun skip(n: Long): Long {
    val l = inner.skip(n)
    if (l > 0L) {
      accumulateStats(l)
    }
    return l
  }

  override fun available() = inner.available()
}
