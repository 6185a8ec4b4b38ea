/*
 * Exposes a component's locked settings as an observable StateFlow that always holds a current
 * collection.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface LockedSettingsContributor {
    val lockedSettings: StateFlow<Collection<LockedSetting>>
}
