/*
 * Read-only view of machine-level configuration: server URL, branding, optional authorization
 * override and expiry, HTTPS trust certificates, extra headers, analytics settings and a signature
 * manifest string.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

import kotlinx.datetime.Instant

interface TbeMachineConfig {
  val tbeServerUrl: String
  val companyName: String
  val companyLogoUrl: String?
  val overriddenAuthorization: String?
  val expiresAt: Instant?
  val httpsTrustStore: List<X509Certificate>
  val browserUrl: String?
  val additionalHeaders: Map<String, String>
  val ideAnalytics: IdeAnalyticsConfig?
  val organizationSignatureManifest: String?
}
