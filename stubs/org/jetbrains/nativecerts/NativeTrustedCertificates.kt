// Stand-in for org.jetbrains.nativecerts (not served by any registry here): the CA certificates that
// the OS trusts beyond the JDK's own. On Linux they are read from the system CA bundle; other systems'
// native stores are not reachable from here, so they give none.
package org.jetbrains.nativecerts

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NativeTrustedCertificates {
  private val linuxBundles = listOf(
    "/etc/ssl/certs/ca-certificates.crt", "/etc/pki/tls/certs/ca-bundle.crt", "/etc/ssl/ca-bundle.pem",
    "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem", "/etc/ssl/cert.pem",
  )

  private fun jdkTrusted(): Set<X509Certificate> {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    tmf.init(null as KeyStore?)
    return tmf.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }.toSet()
  }

  fun getCustomOsSpecificTrustedCertificates(): Collection<X509Certificate> {
    if (!System.getProperty("os.name").lowercase().startsWith("linux")) return emptyList()
    val bundle = linuxBundles.map(::File).firstOrNull { it.isFile } ?: return emptyList()
    val certs = bundle.inputStream().buffered().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
      .filterIsInstance<X509Certificate>()
    val known = jdkTrusted()
    return certs.filter { it !in known }
  }
}
