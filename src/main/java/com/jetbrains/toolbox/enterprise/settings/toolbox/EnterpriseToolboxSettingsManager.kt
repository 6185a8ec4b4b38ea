/*
 * Adds an applySettings method, which takes a new EnterpriseToolboxSettings value, to the
 * enterprise Toolbox settings provider interface.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider

interface EnterpriseToolboxSettingsManager : EnterpriseToolboxSettingsProvider {
    fun applySettings(settings: EnterpriseToolboxSettings)
}
