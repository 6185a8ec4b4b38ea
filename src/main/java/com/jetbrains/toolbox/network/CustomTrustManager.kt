/*
 * Wraps a delegate trust manager for server checks. When the delegate rejects a chain, each
 * certificate that is not among its accepted issuers is queued as pending with the certificate
 * manager. The original exception is then rethrown, so the handshake still fails.
 */
package com.jetbrains.toolbox.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

class CustomTrustManager(
    private val trustManager: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw UnsupportedOperationException("Client certificates are unsupported")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            trustManager.checkServerTrusted(chain, authType)
        } catch (ce: CertificateException) {
            chain?.forEach {
                val isNotImportedCertificate = isKnownCertificate(it).not()
                if (isNotImportedCertificate) {
                    // The trust manager callback cannot suspend, so runBlocking holds the calling
                    // thread until each certificate is added.
                    runBlocking {
                        certificateManager.addPendingCertificate(it)
                    }
                }
            }

            throw ce
        }
    }

    /**
     * Advertises no accepted issuers, whatever the delegate accepts.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    fun isKnownCertificate(certificate: X509Certificate): Boolean {
        return trustManager.acceptedIssuers.contains(certificate)
    }
}
