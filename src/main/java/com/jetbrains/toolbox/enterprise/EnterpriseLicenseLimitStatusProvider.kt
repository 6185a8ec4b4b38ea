package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.StateFlow

/**
 * Exposes whether the Toolbox Enterprise license limit is exceeded.
 */
interface EnterpriseLicenseLimitStatusProvider {
    /**
     * Always holds a current value, which new collectors receive immediately.
     */
    val isLicenseLimitExceeded: StateFlow<Boolean>
}
