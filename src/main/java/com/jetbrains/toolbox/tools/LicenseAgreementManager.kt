/*
 * Contract for checking and recording whether a license agreement has been accepted.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.feed.LicenseAgreement

interface LicenseAgreementManager {
  fun isAccepted(licenseAgreement: LicenseAgreement): Boolean

  fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement)
}
