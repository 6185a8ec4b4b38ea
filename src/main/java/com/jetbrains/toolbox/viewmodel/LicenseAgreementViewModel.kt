/*
 * Gives a license screen the tool name and the agreement's full HTML, and closes the license modal
 * when the user declines or accepts. Accepting records the agreement through the manager before
 * the modal is closed.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager

class LicenseAgreementViewModel(
    private val licenseAgreement: LicenseAgreement,
    val toolName: String,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val uiGlobalState: UIGlobalState
) {
    val htmlText: String
        get() = licenseAgreement.fullHtml

    fun decline() {
        uiGlobalState.updateState { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }

    fun accept() {
        licenseAgreementManager.acceptLicenseAgreement(licenseAgreement)
        // Only a LicenseAgreement modal becomes Normal; any other state is kept, so a late call
        // cannot close a different modal.
        uiGlobalState.updateState { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }
}
