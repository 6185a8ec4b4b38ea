package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import kotlinx.coroutines.flow.StateFlow

/**
 * A null config counts as not admin-level.
 */
fun EnterpriseConfig?.isAdminLevelConfig(): Boolean {
    return this?.isAdminLevel ?: false
}

fun EnterpriseConfig?.isOverriddenAuth(): Boolean {
    return this?.machineConfig?.overriddenAuthorization != null
}

/**
 * True for either an admin-level or a user-level config.
 */
val EnterpriseConfigManager.isConnected: StateFlow<Boolean>
    get() = config.mapState { it != null }
