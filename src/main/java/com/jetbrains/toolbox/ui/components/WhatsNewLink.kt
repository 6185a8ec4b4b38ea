/*
 * Renders two "What's new" links: one for an installed tool and one for the app's own available
 * update. Each reads the navigator, i18n and statistics manager from composition locals. On click,
 * each records a whatsNew usage event and then navigates to the matching What's new screen. The
 * tool link takes its visible label, a separate screen-reader label and its target version and
 * build from the pending update when one is shown. Otherwise it falls back to the installed
 * version and build.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

@Composable
fun WhatsNewInToolLink(
  state: InstalledToolViewState.WhatsNewInToolViewState,
  sourceForFUS: FusEnums.UISource,
  modifier: Modifier = Modifier,
  displayForUpdate: Boolean = true,
  displayVersion: Boolean = true,
  distinguishBuilds: Boolean = false,
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  val statisticsManager = com.jetbrains.toolbox.ui.LocalStatisticsManager.current
  // With displayForUpdate false the update is dropped here, so every later branch treats the link
  // as pointing at the installed version.
  val update = if (displayForUpdate) state.update else null

  val text = if (update != null && displayVersion) {
    // The build number is shown only when the update keeps the installed version name and
    // distinguishBuilds is set; otherwise two identical version labels could not be told apart.
    if (state.version == update.distributionId.versionName && distinguishBuilds) {
      i18n.tr("What's new in build {{build}}", "build" to update.distributionId.buildNumber.toString())
    } else {
      i18n.tr("What's new in {{version}}", "version" to update.distributionId.versionName)
    }
  } else {
    i18n.tr("What's new")
  }

  // The semantics text always names the tool and ignores displayVersion, so a screen reader hears
  // more than the short visible label.
  val accessibleText = if (update == null) {
    i18n.tr("What's new in {{toolName}}", "toolName" to state.toolName)
  } else {
    if (state.version == update.distributionId.versionName && distinguishBuilds) {
      i18n.tr(
        "What's new in {{toolName}} build {{build}}",
        "toolName" to state.toolName,
        "build" to update.distributionId.buildNumber.toString().accessibleVersion()
      )
    } else {
      i18n.tr(
        "What's new in {{toolName}} {{version}}",
        "toolName" to state.toolName,
        "version" to update.distributionId.versionName.accessibleVersion()
      )
    }
  }

  val remDevId = LocalRemoteEnvironmentId.current

  org.jetbrains.crystal.Link(
    text = text,
    modifier = modifier.semantics {
      this.text = AnnotatedString(accessibleText)
    },
    onClick = remember(statisticsManager, sourceForFUS, state, update, displayForUpdate, navigator, remDevId) {
      {
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
          action = FusEnums.UIAction.OPEN
          generator = FusEnums.UIGenerator.MOUSE
          source = sourceForFUS
          // Logs the update's build number when an update is shown, else the installed build.
          withTool(state.toolId, update?.distributionId?.buildNumber ?: state.build)
        }
        navigator.navigate(
          Screen.WhatsNewInInstalledTool(
            state.toolName,
            if (displayForUpdate && update != null) {
              update.distributionId.versionName
            } else {
              state.version
            },
            if (displayForUpdate && update != null) {
              update.distributionId.buildNumber
            } else {
              state.build
            },
            state.channelId,
            displayForUpdate,
            remDevId,
          )
        )
      }
    }
  )
}

/**
 * Labels the link with the available self-update version and opens the app-wide What's new screen.
 */
@Composable
fun WhatsNewInAppLink(
  availableUpdate: SelfUpdateViewState
) {
  val navigator = LocalNavigator.current
  val statisticsManager = com.jetbrains.toolbox.ui.LocalStatisticsManager.current
  val i18n = LocalI18n.current
  org.jetbrains.crystal.Link(
    text = i18n.tr("What's new in {{version}}", "version" to availableUpdate.version),
    onClick = {
      statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        withSelf(availableUpdate.version)
        // The event source is always reported as Toolbox settings, whatever screen hosts this
        // link.
        source = FusEnums.UISource.TOOLBOX_SETTINGS
      }
      navigator.navigate(Screen.WhatsNewInApp)
    }
  )
}
