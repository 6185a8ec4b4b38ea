/*
 * Declares the same StateFlow of locked settings as the contributor interface, for code that reads
 * them.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface LockedSettingsProvider {
    val lockedSettings: StateFlow<Collection<LockedSetting>>
}
