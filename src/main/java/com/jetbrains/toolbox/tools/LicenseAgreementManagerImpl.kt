/*
 * Records license acceptance as a SHA-256 hex digest of the agreement's full HTML, kept in a
 * shared Storage state flow. Any change to the HTML text produces a different digest, so the
 * agreement then counts as not accepted. Both methods compute the same digest; isAccepted reads
 * the current snapshot.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.sha256
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.settings.Storage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class LicenseAgreementManagerImpl(private val storage: MutableStateFlow<Storage>): LicenseAgreementManager {

  override fun isAccepted(licenseAgreement: LicenseAgreement): Boolean {
    return storage.value.acceptedLicenseAgreementHashes.contains(getSha256(licenseAgreement))
  }

  override fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
    // update reruns this lambda if another writer changed storage in the meantime. Returning
    // oldState when the hash is already present keeps duplicates out.
    storage.update { oldState ->
      val newHash = getSha256(licenseAgreement)
      if (!oldState.acceptedLicenseAgreementHashes.contains(newHash)) {
        oldState.copy(acceptedLicenseAgreementHashes = oldState.acceptedLicenseAgreementHashes + newHash)
      } else {
        oldState
      }
    }
  }

  private fun getSha256(sha256: LicenseAgreement): String {
    return sha256(sha256.fullHtml.toByteArray()).toHex()
  }
}
