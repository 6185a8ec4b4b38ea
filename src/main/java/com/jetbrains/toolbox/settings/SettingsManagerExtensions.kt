/*
 * Narrows whole-settings updates to the internal or advanced section, copying everything else
 * unchanged through the manager's updateSettings transform.
 */
@file:JvmName("SettingsManagerKt")

package com.jetbrains.toolbox.settings

fun SettingsManager.updateInternalSettings(transform: (InternalSettings) -> InternalSettings) {
  updateSettings { it.copy(internal = transform(it.internal)) }
}

fun SettingsManager.updateAdvancedSettings(transform: (AdvancedSettings) -> AdvancedSettings) {
  updateSettings { currentSettings ->
    currentSettings.copy(advanced = transform((currentSettings.advanced)))
  }
}
