/*
 * Describes one certificate by id, subject, issuer, validity dates and SHA-256 fingerprint.
 */
package com.jetbrains.toolbox.network

data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    private val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String
)
