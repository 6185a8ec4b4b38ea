// Stand-in for org.jetbrains.zip.signer.datasource.ByteBufferDataSource (not served by any registry here).
package org.jetbrains.zip.signer.datasource

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A [DataSource] over the bytes between [buffer]'s position and limit. */
class ByteBufferDataSource(buffer: ByteBuffer) : DataSource {
  private val buffer: ByteBuffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)

  override fun size(): Long = buffer.remaining().toLong()

  override fun getByteBuffer(offset: Long, length: Int): ByteBuffer {
    require(offset >= 0 && length >= 0 && offset + length <= size()) { "Out of range: $offset+$length of ${size()}" }
    return buffer.duplicate().position(offset.toInt()).limit(offset.toInt() + length).slice().order(ByteOrder.LITTLE_ENDIAN)
  }

  override fun slice(offset: Long, size: Long): DataSource = ByteBufferDataSource(getByteBuffer(offset, size.toInt()))
}
