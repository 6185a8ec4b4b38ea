/*
 * Parses a streamed CMS signed-data envelope, hands its content to a caller-supplied consumer,
 * then checks every signature. Each signer certificate is looked up among the certificates
 * embedded in the envelope. Its signature is checked using only algorithms from a digest
 * whitelist. It must then chain through those embedded certificates to a single root certificate
 * loaded once from a stream. Any failure throws, so a returned result means all signers passed.
 */
package com.jetbrains.toolbox.feed

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger(SignatureManager::class.java)

@Suppress("BlockingMethodInNonBlockingContext")
class SignatureManager(
  trustedRootStream: InputStream = SignatureManager::class.java.classLoader.getResourceAsStream("feed-ca.crt") ?: error("Failed to get rootCA")
) {
  // Pairs the consumer's return value with the signer certificates that were matched for the
  // signatures.
  class ResultWithCerts<T>(val result: T, private val certs: Iterable<X509Certificate>)

  // The root stream is read and closed on first access only; later verifications reuse the cached
  // certificate, so the stream is never read twice.
  private val trustedRoot by lazy {
    trustedRootStream.use {
      CertificateFactory.getInstance("X.509")
        .generateCertificate(it) as X509Certificate
    }
  }

  // `consume` runs before any signature check, so its result must not be trusted unless this
  // method returns normally; every verification failure throws.
  fun <T> consumeAndVerify(feedXzSignedInputStream: InputStream, consume: (InputStream) -> T) : ResultWithCerts<T> {
    val digestCalculatorProvider = BcDigestCalculatorProvider()
    // Any parse failure is logged and rethrown as a plain Exception that keeps the cause.
    val parser = try {
      CMSSignedDataParser(digestCalculatorProvider, feedXzSignedInputStream)
    } catch (t: Throwable) {
      logger.warn("Unable to read DER-encoded CMS from input data. ${t.message}", t)
      throw Exception("Unable to read DER-encoded CMS from input data", t)
    }
    // The streaming parser computes digests while the content is read, so the content is consumed
    // before the signers are examined.
    @Suppress("DEPRECATION", "NotFinallyInteresting")
    val result = parser.signedContent.contentStream.use {
      consume(it!!)
    }

    // check signature hash correctness
    val store: CertStore = JcaCertStoreBuilder()
      .addCertificates(parser.certificates)
      .build()

    // Every embedded certificate, signer certificates included, is offered as a possible
    // intermediate for path building.
    val intermediateCerts = store.getCertificates(null).map { it as X509Certificate }.toSet()
    val signatureAlgorithmIdentifierFinder = WhitelistedSignatureAlgorithmIdentifierFinder()
    val signers = parser.signerInfos.toList()
    // Without this check, an envelope with no signers would pass the loop vacuously.
    if (signers.isEmpty()) error("CMS content is not signed (empty signers list)")
    for ((i, signer) in signers.withIndex()) {
      // The signer id selects the embedded certificate, for example by issuer and serial; if none
      // matches, verification stops with an error naming the signature index.
      val signerCert: X509Certificate = store
        .getCertificates(JcaX509CertSelectorConverter().getCertSelector(signer.sid))
        .firstOrNull() as X509Certificate?
        ?: error("Can't find signer certificate in embedded certificates for signature #$i")

      val verifier = JcaSignerInfoVerifierBuilder(digestCalculatorProvider).apply {
        setSignatureAlgorithmFinder(signatureAlgorithmIdentifierFinder)
      }.build(signerCert)

      // `verify` throws if the whitelist finder rejects the algorithm, and returns false if the
      // signature or digest does not match.
      if (!signer.verify(verifier)) error("Can't verify signature hash correctness for signature #$i")

      // check that the signer certificate chains up to the trusted root
      verifyCertificate(signerCert, setOf(trustedRoot), intermediateCerts)
    }

    // Repeats the loop's lookup; every signer already matched there, so this yields one
    // certificate per signer.
    val certs = signers.mapNotNull {
      store.getCertificates(JcaX509CertSelectorConverter().getCertSelector(it.sid))
        .firstOrNull() as X509Certificate?
    }

    return ResultWithCerts(result, certs)
  }

  private fun verifyCertificate(
    cert: X509Certificate,
    trustedRootCerts: Set<X509Certificate>,
    intermediateCerts: Set<X509Certificate>
  ): PKIXCertPathBuilderResult {
    val targetCertificateSelector = X509CertSelector()
    targetCertificateSelector.certificate = cert
    val trustAnchors: Set<TrustAnchor> = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
    val pkixParams = PKIXBuilderParameters(trustAnchors, targetCertificateSelector)
    // No CRL or OCSP checks are made, though PKIX path building still checks certificate validity
    // dates.
    pkixParams.isRevocationEnabled = false
    val intermediateCertStore: CertStore = CertStore.getInstance("Collection", CollectionCertStoreParameters(intermediateCerts))
    pkixParams.addCertStore(intermediateCertStore)
    val builder = CertPathBuilder.getInstance("PKIX")
    return builder.build(pkixParams) as PKIXCertPathBuilderResult
  }

  // Accepts an algorithm name only if it starts with an allowed digest, so "SHA256WITHRSA" passes
  // and "SHA1WITHRSA" throws.
  private class WhitelistedSignatureAlgorithmIdentifierFinder : SignatureAlgorithmIdentifierFinder {
    private val whitelistedAlgNamePrefixes = listOf("SHA256", "SHA384", "SHA512", "SHA3-256", "SHA3-384", "SHA3-512")
    private val defaultFinder = DefaultSignatureAlgorithmIdentifierFinder()
    override fun find(algName: String): AlgorithmIdentifier {
      if (whitelistedAlgNamePrefixes.none { algName.startsWith(it) }) {
        error("Signature algorithm $algName is not whitelisted")
      }
      return defaultFinder.find(algName)
    }
  }
}
