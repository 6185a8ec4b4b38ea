/*
 * Pairs the two durations that pace enterprise settings checks and refreshes.
 */
package com.jetbrains.toolbox.enterprise

import kotlin.time.Duration

data class EnterpriseSettingsControlIntervals(
    val forcedSettingsCheckInterval: Duration,
    val settingsRefreshInterval: Duration
)
