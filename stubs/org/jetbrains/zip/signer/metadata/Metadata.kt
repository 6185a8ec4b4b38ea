// Stand-in for org.jetbrains.zip.signer.metadata (not served by any registry here).
package org.jetbrains.zip.signer.metadata

/** A digest over the zip's content, split in chunks; [id] names it in the signing block. */
enum class ContentDigestAlgorithm(val id: Int, val jcaName: String) {
  CHUNKED_SHA256(1, "SHA-256"),
  CHUNKED_SHA512(2, "SHA-512");

  companion object {
    fun fromId(id: Int): ContentDigestAlgorithm? = entries.firstOrNull { it.id == id }
  }
}

class Digest(val algorithm: ContentDigestAlgorithm, val digestBytes: ByteArray)
