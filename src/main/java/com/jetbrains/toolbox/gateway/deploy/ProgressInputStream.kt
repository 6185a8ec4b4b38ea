/*
 * Passes reads through unchanged while counting the bytes read or skipped. The listener gets the
 * running total each time that total moves into a new multiple of notifyEachNBytes.
 */
package com.jetbrains.toolbox.gateway.deploy

import java.io.FilterInputStream
import java.io.InputStream

class ProgressInputStream(
  inputStream: InputStream,
  private val notifyEachNBytes: Long,
  private val listener: Listener
) : FilterInputStream(inputStream) {

  /**
   * Interface for tracking the progress of an input stream operation.
   */
  fun interface Listener {
    fun onProgress(total: Long)
  }
  var total = 0L
  var notifiedAt = 0L

  override fun read(): Int {
    val read = super.read()
    if (read != -1) {
      increaseAndNotify(1)
    }
    return read
  }

  override fun read(
    b: ByteArray,
    off: Int,
    len: Int
  ): Int {
    val read = super.read(b, off, len)
    if (read != -1) {
      increaseAndNotify(read.toLong())
    }
    return read
  }

  override fun skip(n: Long): Long {
    val skip = super.skip(n)
    increaseAndNotify(skip)
    return skip
  }

  private fun increaseAndNotify(read: Long) {
    total += read
    // With notifyEachNBytes = 100, totals of 60, 120 and 210 fall in buckets 0, 1 and 2, so the
    // listener fires at 120 and 210. A read that spans several multiples fires only once.
    val x = total / notifyEachNBytes
    if (x != notifiedAt) {
      notifiedAt = x
      listener.onProgress(total)
    }
  }
}
