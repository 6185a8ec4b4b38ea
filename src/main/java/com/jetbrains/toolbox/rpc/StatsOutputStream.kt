/*
 * Wraps an OutputStream and adds each written byte count to bytesSent in a shared
 * TransportStatistics state flow.
 */
package com.jetbrains.toolbox.rpc

import java.io.OutputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class StatsOutputStream(
  private val inner: OutputStream,
  private val stats: MutableStateFlow<TransportStatistics>
) : OutputStream() {
  override fun close() {
    inner.close()
  }

  private fun accumulateStats(count: Long) {
    stats.update { it.copy(bytesSent = it.bytesSent + count) }
  }

  override fun write(b: Int) {
    inner.write(b)
    accumulateStats(1)
  }

  /**
   * The count is added only after the inner write returns, so a write that throws adds nothing;
   * otherwise the full len is added.
   */
  override fun write(b: ByteArray?, off: Int, len: Int) {
    inner.write(b, off, len)
    accumulateStats(len.toLong())
  }

  override fun flush() {
    inner.flush()
  }
}
