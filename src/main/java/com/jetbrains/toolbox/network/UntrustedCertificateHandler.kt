/*
 * Exposes the pending untrusted-certificate prompts as an observable list and lets callers enable,
 * add and remove prompts.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.StateFlow

interface UntrustedCertificateHandler {
  val pendingUntrustedCertificatePrompts: StateFlow<List<CertificateTrustRequest>>

  fun setCertificatePromptsEnabled(enabled: Boolean)

  fun addPrompt(prompt: CertificateTrustRequest)
  fun removePrompt(prompt: CertificateTrustRequest)
}
