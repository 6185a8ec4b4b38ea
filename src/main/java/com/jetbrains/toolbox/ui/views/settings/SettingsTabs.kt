/*
 * Lists the two tabs of the settings view: Settings and About.
 */
package com.jetbrains.toolbox.ui.views.settings

@Suppress("EnumEntryName")
enum class SettingsTabs {
  Settings,
  About
}
