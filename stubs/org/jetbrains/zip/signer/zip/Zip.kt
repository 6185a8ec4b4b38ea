// Stand-in for org.jetbrains.zip.signer.zip (not served by any registry here): finds the parts of a
// zip archive: the entries, the signing block that may stand before the central directory, the central
// directory and the end-of-central-directory (EOCD) record.
package org.jetbrains.zip.signer.zip

import org.jetbrains.zip.signer.datasource.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ZipSections(
  val beforeSigningBlockSection: DataSource,
  val signingBlockSection: DataSource?,
  val centralDirectorySection: DataSource,
  val eocd: ByteBuffer,
  val centralDirectoryOffset: Long,
)

object ZipUtils {
  private const val EOCD_SIGNATURE = 0x06054b50
  private const val EOCD_MIN_SIZE = 22
  private const val CD_OFFSET_IN_EOCD = 16
  private const val CD_SIZE_IN_EOCD = 12
  /** Ends a signing block, after its payload and the payload's length (8 bytes). */
  val SIGNING_BLOCK_MAGIC: ByteArray = "ZIP SIGNING BLK1".toByteArray(Charsets.US_ASCII)

  fun findZipSections(zip: DataSource): ZipSections {
    val size = zip.size()
    val tailLength = minOf(size, EOCD_MIN_SIZE + 65535L).toInt()
    val tail = zip.getByteBuffer(size - tailLength, tailLength)
    val eocdAt = (tailLength - EOCD_MIN_SIZE downTo 0).firstOrNull { i ->
      tail.getInt(i) == EOCD_SIGNATURE && (tail.getShort(i + 20).toInt() and 0xffff) == tailLength - EOCD_MIN_SIZE - i
    } ?: throw IllegalArgumentException("Not a zip archive: no end of central directory record")
    val eocdOffset = size - tailLength + eocdAt
    val eocd = zip.getByteBuffer(eocdOffset, (size - eocdOffset).toInt())
    val cdOffset = eocd.getInt(CD_OFFSET_IN_EOCD).toLong() and 0xffffffffL
    val cdSize = eocd.getInt(CD_SIZE_IN_EOCD).toLong() and 0xffffffffL
    require(cdOffset + cdSize == eocdOffset) { "Malformed zip archive: central directory does not end at the EOCD record" }
    var blockStart = cdOffset
    val footer = SIGNING_BLOCK_MAGIC.size + 8
    if (cdOffset >= footer) {
      val f = zip.getByteBuffer(cdOffset - footer, footer)
      val magic = ByteArray(SIGNING_BLOCK_MAGIC.size).also { f.position(8); f.get(it) }
      if (magic.contentEquals(SIGNING_BLOCK_MAGIC)) {
        val payload = f.getLong(0)
        require(payload >= 0 && payload + footer <= cdOffset) { "Malformed signing block" }
        blockStart = cdOffset - footer - payload
      }
    }
    return ZipSections(
      beforeSigningBlockSection = zip.slice(0, blockStart),
      signingBlockSection = if (blockStart < cdOffset) zip.slice(blockStart, cdOffset - blockStart - footer) else null,
      centralDirectorySection = zip.slice(cdOffset, cdSize),
      eocd = eocd,
      centralDirectoryOffset = cdOffset,
    )
  }

  /** A copy of the EOCD record whose central directory offset reads [centralDirectoryOffset]. */
  fun getModifiedEocdRecord(zipSections: ZipSections, centralDirectoryOffset: Long): ByteBuffer {
    val copy = ByteBuffer.allocate(zipSections.eocd.remaining()).order(ByteOrder.LITTLE_ENDIAN)
    copy.put(zipSections.eocd.duplicate()).flip()
    copy.putInt(CD_OFFSET_IN_EOCD, centralDirectoryOffset.toInt())
    return copy
  }
}
