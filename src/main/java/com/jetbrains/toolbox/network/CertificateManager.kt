/*
 * Exposes the current TLS context, which may be null, and a change-notification flow.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.SharedFlow

interface CertificateManager {
    fun currentContext(): CertificateManagerContext?
    val certificatesChanged: SharedFlow<Unit>
}
