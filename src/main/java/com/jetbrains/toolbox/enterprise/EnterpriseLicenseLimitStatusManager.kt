package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * An implementation of [EnterpriseLicenseLimitStatusProvider] whose status can be updated.
 */
class EnterpriseLicenseLimitStatusManager: EnterpriseLicenseLimitStatusProvider {
    /**
     * Starts as not exceeded until the first update arrives.
     */
    private val _isLicenseLimitExceeded = MutableStateFlow(false)

    /**
     * Read-only view, so only updateLicenseLimitStatus can change the status.
     */
    override val isLicenseLimitExceeded: StateFlow<Boolean> = _isLicenseLimitExceeded.asStateFlow()

    /**
     * Notify observers of this provider of a change in the license limit status.
     * @param isExceeded Indicates the new license limit status
     */
    fun updateLicenseLimitStatus(isExceeded: Boolean) {
        // StateFlow skips equal values, so repeating the current status does not notify
        // collectors.
        _isLicenseLimitExceeded.value = isExceeded
    }
}
