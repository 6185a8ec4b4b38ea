/*
 * Gates a tool action on license acceptance: it opens the license modal, suspends until the UI
 * returns to Normal, then rereads whether the agreement was accepted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile

class UILicenseAgreementManager(
    private val uiGlobalState: UIGlobalState,
    private val licenseAgreementManager: LicenseAgreementManager
) {
    suspend fun acceptLicenseAgreement(name: String, licenseAgreement: LicenseAgreement?): Boolean {
        licenseAgreement ?: return true
        if (licenseAgreementManager.isAccepted(licenseAgreement)) return true
        uiGlobalState.updateState {
            // Only Normal is replaced, so an already open modal is kept, and the wait below then
            // lasts until that modal closes.
            if (it is UIModalState.Normal) UIModalState.LicenseAgreement(
                licenseAgreement,
                name
            ) else it
        }
        // Suspend until the modal state returns to Normal
        uiGlobalState.state.takeWhile { it !is UIModalState.Normal }.collect()
        return licenseAgreementManager.isAccepted(licenseAgreement)
    }
}
