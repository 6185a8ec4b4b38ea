/*
 * Converts between X.509 certificates and PEM text: strings are read as UTF-8 bytes for the JDK
 * X.509 factory, and certificates are written out with Bouncy Castle's PEM writer.
 */
@file:JvmName("OrganizationSignatureManifestKt")

package com.jetbrains.tbe.config.machine

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.StringWriter
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.bouncycastle.openssl.jcajce.JcaPEMWriter

fun String.toCertificate() = ByteArrayInputStream(toByteArray(Charsets.UTF_8)).toCertificate()

fun InputStream.toCertificate() =
  CertificateFactory.getInstance("X.509").generateCertificate(this) as X509Certificate

fun X509Certificate.toPemString() = StringWriter().run {
  val pemWriter = JcaPEMWriter(this)
  // Here this@toPemString is the certificate, while plain this is the StringWriter.
  pemWriter.writeObject(this@toPemString)
  pemWriter.flush()
  pemWriter.close()

  toString()
}
