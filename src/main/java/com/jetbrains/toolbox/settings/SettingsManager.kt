/*
 * Exposes settings as a read-only state flow, transform-based updates, and two mutable string
 * credentials.
 */
package com.jetbrains.toolbox.settings

import kotlinx.coroutines.flow.StateFlow

interface SettingsManager {
  val settings: StateFlow<SelfSettings>
  fun updateSettings(transform: (SelfSettings) -> SelfSettings)
  var proxyPassword: String
  var apiKeyHeaderValue: String
}
