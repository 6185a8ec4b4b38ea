package com.jetbrains.toolbox

/**
 * Collects the process's performance figures (CPU, memory) into the statistics, called on each
 * heartbeat. The analytics takes it as optional: without one, only the heartbeat is counted.
 */
interface PerformanceMetrics {
    fun updatePerformanceData()
}
