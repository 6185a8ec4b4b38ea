/*
 * Bundles an SSL socket factory and an X.509 trust manager together.
 */
package com.jetbrains.toolbox.network

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

data class CertificateManagerContext(val socketFactory: SSLSocketFactory, val trustManager: X509TrustManager)
