/*
 * Lets kotlinx.serialization carry X509Certificate values as plain strings: encoding writes the
 * certificate's PEM text and decoding parses the string back with toCertificate, so the manifest's
 * certificate lists appear as lists of PEM strings.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object X509CertificateSerializer : KSerializer<X509Certificate> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("X509Certificate", PrimitiveKind.STRING)

  override fun serialize(encoder: Encoder, value: X509Certificate) {
    encoder.encodeString(value.toPemString())
  }

  override fun deserialize(decoder: Decoder): X509Certificate {
    return decoder.decodeString().toCertificate()
  }
}
