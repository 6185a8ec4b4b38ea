/*
 * Decides, from the running build number and an optional restriction notification, whether the
 * Toolbox app updates itself, shows an update dialog or hides it. Each call reads settings,
 * channel state and the clock fresh, and the class keeps no state between calls.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialog
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownChannelId

import kotlinx.datetime.Clock

class EnterpriseToolboxVersionController(
  private val toolManager: ToolManager,
  private val settingsManager: SettingsManager,
  private val clock: Clock,
  private val toolboxVersionUpdateDialogPresenter: ToolboxVersionUpdateDialogPresenter,
) {
  fun ensureVersionCompatibility(minimumSupportedVersion: BuildNumber, restrictionNotification: ToolNotification?) {
    val currentVersion = Build.buildNumber

    // Below the minimum, the unsupported-version dialog wins regardless of any notification or
    // auto-update setting.
    if (currentVersion < minimumSupportedVersion) {
      toolboxVersionUpdateDialogPresenter.presentDialog(ToolboxVersionUpdateDialog.UnsupportedVersion(minimumSupportedVersion))
    }
    else if (restrictionNotification != null) {
      val settings = settingsManager.settings.value
      val canToolboxBeAutomaticallyUpdated = settings.update.installAutomatically
      val toolboxChannelState = toolManager.channelState[WellKnownChannelId.Toolbox]?.value
      val hasToolboxAvailableVersionToUpdate = toolboxChannelState?.changeOptions?.update != null

      // A silent update needs all three: deadline not yet reached, automatic install enabled, and
      // an update offered on the Toolbox channel. Failing any one, for example after the deadline
      // even with an update available, falls through to the restricted dialog.
      if (clock.now() < restrictionNotification.deadline && canToolboxBeAutomaticallyUpdated && hasToolboxAvailableVersionToUpdate) {
        toolManager.update(WellKnownChannelId.Toolbox)
        return
      }

      toolboxVersionUpdateDialogPresenter.presentDialog(
        ToolboxVersionUpdateDialog.RestrictedVersion(restrictionNotification.deadline, restrictionNotification.description)
      )
    }
    else {
      // Supported version and no restriction, so any dialog shown earlier is dismissed.
      toolboxVersionUpdateDialogPresenter.hideDialog()
    }
  }
}
