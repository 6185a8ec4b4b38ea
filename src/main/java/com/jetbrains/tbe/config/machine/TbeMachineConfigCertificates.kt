/*
 * Converts machine-config certificates to and from PEM text with Bouncy Castle. Loading parses one
 * PEM block, converts it to a JCA certificate, then checks its validity against the current time.
 * Parse or conversion failures become IllegalArgumentException tagged with the caller's index,
 * while an expired or not-yet-valid certificate yields null so callers can skip it.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate

import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

internal object TbeMachineConfigCertificates {
  fun saveCertificatePem(certificate: X509Certificate): String {
    // The PEM writer is closed before the buffer is read, so its buffered output is flushed into
    // the StringWriter.
    return StringWriter().use { sw ->
      JcaPEMWriter(sw).use { jcaPEMWriter -> jcaPEMWriter.writeObject(certificate) }
      sw.toString()
    }
  }

  fun loadCertificate(index: Int, pem: String): X509Certificate? {
    val holder: X509CertificateHolder = try {
      // Only the first PEM object is read; empty input or any non-certificate object fails the
      // cast, and the error quotes just the first 40 input characters.
      PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
    }
    catch (t: Exception) {
      throw IllegalArgumentException("Failed to parse certificate block at index ${index}. ${t.message}. PEM encoded certificate is expected, but was: ${pem.take(40)}", t)
    }

    val cert: X509Certificate = try {
      JcaX509CertificateConverter().getCertificate(holder)
    }
    catch (t: Exception) {
      throw IllegalArgumentException("Failed to load certificate at index ${index}. ${t.message}", t)
    }

    // Certificates outside their validity period are skipped rather than rejected
    try {
      cert.checkValidity()
      return cert
    }
    catch (e: CertificateExpiredException) {
      return null
    }
    catch (e: CertificateNotYetValidException) {
      return null
    }
    catch (t: Exception) {
      throw IllegalArgumentException("Certificate is no longer valid at index ${index}. ${t.message}", t)
    }
  }
}
