/*
 * Exposes the feature-usage logger plus hooks for scheduling suspendable state-collection tasks,
 * forcing an analytics dump and reporting service state.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger

interface StatisticsManager {

  val logger: FeatureUsageLogger

  fun scheduleStateCollectionTask(task: suspend () -> Unit)

  suspend fun forcedDumpJBAnalytics()

  fun reportServiceState(serviceManager: ServiceManager)

  suspend fun openEventLog()

}
