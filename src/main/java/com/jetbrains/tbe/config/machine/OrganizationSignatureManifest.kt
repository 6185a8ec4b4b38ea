/*
 * Describes an organization's signature manifest as a serializable record: each certificate
 * travels as a PEM string through X509CertificateSerializer, and the expiration as an ISO-8601
 * instant. Plugin vendor certificates may be null.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

@Serializable
data class OrganizationSignatureManifest(
  val domain: String,
  val pluginVendorCertificates: List<
    @Serializable(X509CertificateSerializer::class)
    X509Certificate>?,
  val organizationCertificates: List<
    @Serializable(X509CertificateSerializer::class)
    X509Certificate>,
  @Serializable(InstantIso8601Serializer::class)
  val expirationDateTime: Instant,
)
