/*
 * Handles the About settings view: it exposes fixed version details and records a usage-statistics
 * event for each click it handles. The log-file click also asks the OS integration manager to open
 * the log file. The version state is computed once, when the object is built.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.viewmodel.settings.AppVersionState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class LocalAboutToolboxViewModel(
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager)
  : SettingsViewModel.About {

  /**
   * The third value joins the full application name and version, the OS name and version, and the
   * CPU architecture, separated by commas.
   */
  override val state: AppVersionState = AppVersionState(
    Build.buildNumber.toString(),
    Build.buildDate,
    "${Build.applicationFullNameVersion}, ${OS.nameAndVersion}, ${OS.cpuArch}"
  )

  override fun onLinkClick(type: String) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
      tool = WellKnownApplications.toolbox
      // The caller's link type string is recorded unchanged.
      linkType = type
    }
  }

  override fun onShowLogFilesClick() {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.LOG
      generator = FusEnums.UIGenerator.MOUSE
    }

    // The event is logged first, so it is recorded even if opening the file then throws.
    osIntegrationManager.openLogFile()
  }

  override fun onThirdPartyLinkClick() {
    // This uses the positional overload, so only the counter, action and generator are passed.
    statisticsManager.logger.log(
        Fus.Counters.UI.thirdPartySoftware, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE
    )
  }
}
