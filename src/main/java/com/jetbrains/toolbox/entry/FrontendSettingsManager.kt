/*
 * Read-only settings view for the UI process. Settings come from the supplied StateFlow. Reading
 * proxyPassword or apiKeyHeaderValue, or calling updateSettings, throws IllegalStateException
 * through error, while the setters discard their value.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.flow.StateFlow

class FrontendSettingsManager(
    override val settings: StateFlow<SelfSettings>,
) : SettingsManager {
    override var proxyPassword: String
        get() = error("Proxy should not be needed in UI process")
        set(_) {
        }
    override var apiKeyHeaderValue: String
        get() = error("No API key header in UI process")
        set(_) {}

    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
        error("Settings are read-only")
    }
}
