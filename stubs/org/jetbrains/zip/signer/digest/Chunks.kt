// Stand-in for the chunk helpers of org.jetbrains.zip.signer.digest (not served by any registry here).
package org.jetbrains.zip.signer.digest

import org.jetbrains.zip.signer.datasource.DataSource
import org.jetbrains.zip.signer.metadata.ContentDigestAlgorithm
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/** Reads [source] in chunks of at most [maximumChunkSize] bytes. */
class ChunkIterator(private val source: DataSource, private val maximumChunkSize: Int) : Iterator<ByteBuffer> {
  val chunkCount: Int = ((source.size() + maximumChunkSize - 1) / maximumChunkSize).toInt()
  private var offset = 0L

  override fun hasNext(): Boolean = offset < source.size()

  override fun next(): ByteBuffer {
    if (!hasNext()) throw NoSuchElementException()
    val length = minOf(maximumChunkSize.toLong(), source.size() - offset).toInt()
    return source.getByteBuffer(offset, length).also { offset += length }
  }
}

/**
 * Digests chunks with [digestAlgorithm]: each chunk as H(0xa5, its length, its bytes), and the result
 * as H(0x5a, the chunk count, the chunks' digests in order).
 */
class ChunkDigester(val digestAlgorithm: ContentDigestAlgorithm, chunkCount: Int) {
  private val top = MessageDigest.getInstance(digestAlgorithm.jcaName).apply {
    update(0x5a)
    update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(chunkCount).array())
  }

  fun consume(chunk: ByteBuffer) {
    val md = MessageDigest.getInstance(digestAlgorithm.jcaName)
    md.update(0xa5.toByte())
    md.update(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(chunk.remaining()).array())
    md.update(chunk)
    top.update(md.digest())
  }

  fun getResult(): ByteArray = top.digest()
}
