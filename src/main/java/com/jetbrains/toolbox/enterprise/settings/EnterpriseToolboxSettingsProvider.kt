/*
 * Exposes the current enterprise Toolbox settings as a StateFlow whose value may be null.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.coroutines.flow.StateFlow

interface EnterpriseToolboxSettingsProvider {
    val settings: StateFlow<EnterpriseToolboxSettings?>
}
