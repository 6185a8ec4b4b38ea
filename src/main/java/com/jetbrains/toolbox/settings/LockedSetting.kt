/*
 * Enumerates the three settings that contributors and providers can report as locked.
 */
package com.jetbrains.toolbox.settings

enum class LockedSetting {
    InstallUpdatesAutomatically,
    InstallToolUpdatesAutomatically,
    SendStatistics
}
