/*
 * Configures an OkHttp client builder to use the socket factory and trust manager from a
 * certificate context, returning the same builder.
 */
package com.jetbrains.toolbox.network.util

import com.jetbrains.toolbox.network.CertificateManagerContext
import okhttp3.OkHttpClient
import org.tinylog.kotlin.Logger

fun OkHttpClient.Builder.setupTrustedCertificates(context: CertificateManagerContext?) = this.apply {
  try {
    // A null context leaves the builder unchanged, and any thrown error is only logged.
    context?.apply { sslSocketFactory(socketFactory, trustManager) }
  } catch (t: Throwable) {
    Logger.error(t, "Failed to add trusted certificates")
  }
}
