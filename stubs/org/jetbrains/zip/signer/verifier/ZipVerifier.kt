// Stand-in for org.jetbrains.zip.signer.verifier (not served by any registry here). A signed zip holds
// a signing block just before its central directory: the payload, its length (8 bytes, little endian)
// and ZipUtils.SIGNING_BLOCK_MAGIC. The payload (integers are 4 bytes, little endian; byte strings are
// a length and the bytes) lists signers: per signer, its certificate chain (count, then DER byte
// strings, signer first), its signed data (a byte string: count, then per digest the algorithm id and
// the digest as a byte string) and the signature over the signed data by the first certificate's key
// (SHA256withRSA, or SHA256withECDSA for EC keys). The digests cover the entries, the central
// directory and the EOCD record with its central directory offset read as 0 (DigestUtils).
package org.jetbrains.zip.signer.verifier

import org.jetbrains.zip.signer.datasource.DataSource
import org.jetbrains.zip.signer.digest.DigestUtils
import org.jetbrains.zip.signer.metadata.ContentDigestAlgorithm
import org.jetbrains.zip.signer.zip.ZipUtils
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

sealed class VerificationResult

object MissingSignatureResult : VerificationResult()

class InvalidSignatureResult(val errorMessage: String) : VerificationResult()

/** [certificateChains]: each signer's chain, signer first. */
class SuccessfulVerificationResult(val certificateChains: List<List<X509Certificate>>) : VerificationResult() {
  /** Whether a signer's chain holds [certificate] or a certificate that it issued. */
  fun isSignedBy(certificate: X509Certificate): Boolean = certificateChains.any { chain ->
    chain.any { it == certificate || runCatching { it.verify(certificate.publicKey); true }.getOrDefault(false) }
  }
}

object ZipVerifier {
  private fun ByteBuffer.bytes(): ByteArray {
    val length = int
    require(length in 0..remaining()) { "Malformed signing block" }
    return ByteArray(length).also { get(it) }
  }

  @OptIn(ExperimentalUnsignedTypes::class)
  fun verify(zip: DataSource): VerificationResult = try {
    val sections = ZipUtils.findZipSections(zip)
    val block = sections.signingBlockSection ?: return MissingSignatureResult
    val payload = block.getByteBuffer(0, block.size().toInt())
    val certificates = CertificateFactory.getInstance("X.509")
    val chains = (0 until payload.int).map {
      val chain = (0 until payload.int).map {
        certificates.generateCertificate(ByteArrayInputStream(payload.bytes())) as X509Certificate
      }
      val signedData = payload.bytes()
      val signature = payload.bytes()
      require(chain.isNotEmpty()) { "A signer has no certificate" }
      val key = chain.first().publicKey
      val verifier = Signature.getInstance(if (key.algorithm == "EC") "SHA256withECDSA" else "SHA256withRSA")
      verifier.initVerify(key)
      verifier.update(signedData)
      require(verifier.verify(signature)) { "Signature of ${chain.first().subjectX500Principal} does not match" }
      chain.zipWithNext().forEach { (cert, issuer) -> cert.verify(issuer.publicKey) }
      val data = ByteBuffer.wrap(signedData).order(ByteOrder.LITTLE_ENDIAN)
      val expected = (0 until data.int).map {
        val id = data.int
        (ContentDigestAlgorithm.fromId(id) ?: throw IllegalArgumentException("Unknown digest algorithm $id")) to data.bytes()
      }
      require(expected.isNotEmpty()) { "A signer has no digests" }
      val actual = DigestUtils.computeDigest(expected.map { it.first }, sections)
      expected.zip(actual).forEach { (e, a) ->
        require(e.second.contentEquals(a.digestBytes)) { "The ${e.first} digest of the content does not match" }
      }
      chain
    }
    if (chains.isEmpty()) MissingSignatureResult else SuccessfulVerificationResult(chains)
  }
  catch (e: Exception) {
    InvalidSignatureResult(e.message ?: e.toString())
  }
}
