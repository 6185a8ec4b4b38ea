/*
 * Records a recents launch statistic as a suspend function object by logging the UI recents
 * counter with the LAUNCH action and the MOUSE generator.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

class RecentProjectStatistics(private val statisticsManager: StatisticsManager) : suspend () -> Unit {
  override suspend fun invoke() {
    statisticsManager.logger.logVararg(Fus.Counters.UI.recents) {
      action = FusEnums.UIAction.LAUNCH
      generator = FusEnums.UIGenerator.MOUSE
    }
  }
}
