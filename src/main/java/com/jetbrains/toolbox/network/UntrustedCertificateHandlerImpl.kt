/*
 * Keeps pending certificate prompts in a state flow that observers read through a read-only view.
 */
package com.jetbrains.toolbox.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UntrustedCertificateHandlerImpl : UntrustedCertificateHandler {
  private val _pendingPrompts = MutableStateFlow<List<CertificateTrustRequest>>(emptyList())
  override val pendingUntrustedCertificatePrompts = _pendingPrompts.asStateFlow()

  var certificatePromptsEnabled: Boolean = false
    private set

  override fun setCertificatePromptsEnabled(enabled: Boolean) {
    certificatePromptsEnabled = enabled
  }

  /**
   * Adds are dropped while prompts are disabled, which is the default, and a prompt equal to one
   * already listed is not added twice.
   */
  override fun addPrompt(prompt: CertificateTrustRequest) {
    if (certificatePromptsEnabled) {
      _pendingPrompts.update { existing ->
        if (prompt !in existing) existing + prompt else existing
      }
    }
  }

  /**
   * Removal works whether prompts are enabled or not.
   */
  override fun removePrompt(prompt: CertificateTrustRequest) {
    _pendingPrompts.update { existing ->
      existing - prompt
    }
  }
}
