/*
 * Random-access view of bytes: its total size, a buffer for a range, and views of sub-ranges.
 */
package org.jetbrains.zip.signer.datasource

import java.nio.ByteBuffer

interface DataSource {
  fun size(): Long

  fun getByteBuffer(
    offset: Long,
    length: Int
  ): ByteBuffer

  fun slice(
    offset: Long,
    size: Long
  ): DataSource
}
