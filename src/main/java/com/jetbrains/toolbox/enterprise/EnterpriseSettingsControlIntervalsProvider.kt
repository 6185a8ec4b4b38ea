/*
 * Turns the enterprise Toolbox settings into a state flow of check and refresh intervals that
 * updates whenever the settings change. Each interval that the settings leave unset falls back to
 * a fixed default. When there are no settings at all, the result is null.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.StateFlow

class EnterpriseSettingsControlIntervalsProvider(
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider
) {
    val intervals: StateFlow<EnterpriseSettingsControlIntervals?> =
        enterpriseToolboxSettingsProvider.settings.mapState {
            // Null settings stay null here rather than becoming a pair of defaults.
            it?.run {
                EnterpriseSettingsControlIntervals(
                    forcedSettingsCheckInterval = forcedSettingsUpdateInterval?.let { setting -> setting.value }
                        ?: defaultForcedSettingsCheckInterval,
                    settingsRefreshInterval = settingsUpdateInterval?.let { setting -> setting.value }
                        ?: defaultSettingsRefreshInterval
                )
            }
        }

    /**
     * Per-setting fallbacks: for example, with no forced update interval, the check interval is
     * five minutes.
     */
    companion object {
        private val defaultForcedSettingsCheckInterval = 5.minutes
        private val defaultSettingsRefreshInterval = 2.hours
    }
}
