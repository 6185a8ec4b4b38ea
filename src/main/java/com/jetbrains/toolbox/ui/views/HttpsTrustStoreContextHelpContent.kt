/*
 * Renders, for each X.509 certificate in the given list, a heading followed by labels for subject,
 * issuer, validity window and SHA-256 fingerprint, with every string passed through the I18n
 * translator. The list order sets the display order, and an empty list renders nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.common.security.fingerprint
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.i18n.gettext.I18n

import java.security.cert.X509Certificate

import org.jetbrains.crystal.Label

internal class HttpsTrustStoreContextHelpContent(private val certificates: List<X509Certificate>, private val i18n: I18n) {

    @Composable
    fun ColumnScope.Content() {
        certificates.forEach { certificate ->
            Text(
                text = i18n.tr("Certificate info"),
                style = MaterialTheme.typography.h5
            )
            Label(i18n.tr("Issued to: {{subjectName}}", "subjectName" to certificate.subjectX500Principal.name))
            Label(i18n.tr("Issued by: {{issuerName}}", "issuerName" to certificate.issuerX500Principal.name))
            // Dates print as ISO-8601 UTC instants through Instant.toString, not in a localized
            // date format.
            Label(i18n.tr("Valid from: {{date}}", "date" to certificate.notBefore.toInstant().toString()))
            Label(i18n.tr("Valid until: {{date}}", "date" to certificate.notAfter.toInstant().toString()))
            // The hash is taken over the certificate's DER encoding, then formatted by
            // fingerprint.
            Label(
                i18n.tr("SHA256 fingerprint: {{sha256Fingerprint}}", "sha256Fingerprint" to fingerprint(sha256(certificate.encoded))),
            )
        }
    }
}
