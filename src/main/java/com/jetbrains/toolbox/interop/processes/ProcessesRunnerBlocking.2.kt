package com.jetbrains.toolbox.interop.processes

import java.io.InputStream
import java.nio.ByteBuffer

/**
 * CR and LF both count as a line break, so CRLF, LF-only and CR-only output all end a read early.
 */
private const val CR: Byte = 13
private const val LF: Byte = 10
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult = readToEnd(buff)

/**
 * Reads into [buff] until a line break arrives, the buffer is full or the stream has nothing to give.
 */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
  var newBytesCount = 0
  do {
    val array = buff.array()
    val offset = buff.arrayOffset() + buff.position()
    val sz = read(array, offset, buff.remaining())

    if (sz > 0) {
      newBytesCount += sz
      buff.position(buff.position() + sz)
      // Only the bytes from this read are scanned, so a break already in the buffer does not end
      // later reads.
      val containLineBreak = array.asSequence().drop(offset).take(sz).any { it == CR || it == LF }
      if (containLineBreak) {
        break
      }
    } else {
      // A result of 0 or -1 (end of stream) also stops the loop.
      break
    }

    Thread.yield()
  } while(buff.hasRemaining())

  return if (newBytesCount > 0) {
    ReadResult.NEW_DATA_ARRIVED
  } else {
    ReadResult.NOT_AVAILABLE
  }
}
