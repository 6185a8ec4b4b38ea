package com.jetbrains.toolbox

/**
 * Collects the app's performance figures; the analytics heartbeat asks it to refresh them before it
 * logs. The start passes none, so no figures are gathered.
 */
interface PerformanceMetrics {
    fun updatePerformanceData()
}
