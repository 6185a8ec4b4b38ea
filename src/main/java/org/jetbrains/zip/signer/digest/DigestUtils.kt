/*
 * Digests a ZIP's signed content with each requested algorithm, reading chunks no larger than the
 * maximum size. The public overload picks the sections, and the private one feeds every chunk, in
 * order, to all digesters.
 */
package org.jetbrains.zip.signer.digest

import kotlin.ExperimentalUnsignedTypes
import org.jetbrains.zip.signer.datasource.ByteBufferDataSource
import org.jetbrains.zip.signer.datasource.DataSource
import org.jetbrains.zip.signer.metadata.ContentDigestAlgorithm
import org.jetbrains.zip.signer.metadata.Digest
import org.jetbrains.zip.signer.zip.ZipSections
import org.jetbrains.zip.signer.zip.ZipUtils

@ExperimentalUnsignedTypes
object DigestUtils {
  // Default chunk size is 1 MiB
  fun computeDigest(
    digestAlgorithms: List<ContentDigestAlgorithm>, zipSections: ZipSections, maximumChunkSize: Int = 1048576
  ): List<Digest> {
    // Order matters: first the bytes before the signing block, then the central directory, then
    // the modified EOCD record.
    val content = listOf(zipSections.beforeSigningBlockSection, zipSections.centralDirectorySection, ByteBufferDataSource(ZipUtils.getModifiedEocdRecord(zipSections, 0)))

    return computeDigest(digestAlgorithms, content, maximumChunkSize)
  }

  private fun computeDigest(
    digestAlgorithms: List<ContentDigestAlgorithm>,
    content: List<DataSource>, maximumChunkSize: Int
  ): List<Digest> {
    val chunkIterators = content.map { ChunkIterator(it, maximumChunkSize) }

    // Each digester is given the total chunk count across all sources.
    val chunkCount = chunkIterators.sumOf { it.chunkCount }
    val digesters = digestAlgorithms.map { ChunkDigester(it, chunkCount) }

    chunkIterators.forEach {
      while (it.hasNext()) {
        val chunk = it.next()

        digesters.forEach {
          it.consume(chunk)
          // Rewinding lets the next digester read the same chunk from its start.
          chunk.rewind()
        }
      }
    }

    // Results follow the order of digestAlgorithms, and an empty list yields no digests.
    return digesters.map { Digest(it.digestAlgorithm, it.getResult()) }
  }
}
