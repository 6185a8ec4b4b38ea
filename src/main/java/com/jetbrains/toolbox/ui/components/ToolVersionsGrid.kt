/*
 * Renders a vertical list of tool versions. Each row shows the version name, its release date, an
 * Install button or "Installed" label and a build number; while an action is running, the row
 * shows a status line, a Cancel link and a progress bar instead. ToolVersionsGrid binds each
 * version into the caller's callbacks. GridItem lays out one row and owns its hover and
 * context-menu state. GridMenu builds the row's action menu from the version's flags and the
 * enterprise settings, and shares the row's menu state, so a right-click anywhere on the row opens
 * that same menu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ToolVersionsGrid(
  toolVersions: List<ToolVersionUiState>,
  onItemCancel: (ToolVersionUiState, FusEnums.UIGenerator) -> Unit,
  onItemInstall: (ToolVersionUiState, FusEnums.UIGenerator, Boolean) -> Unit,
) {
  // Sets content alpha to full so the rows' text is not dimmed by an alpha provided further up the
  // tree.
  CompositionLocalProvider(LocalContentAlpha provides 1f) {
    Column(
      modifier = Modifier.fillMaxSize(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // Each callback closes over its own version, so GridItem only reports the UI generator and
      // the unmanaged flag. Items carry no key, so state remembered inside GridItem is tied to
      // list position.
      toolVersions.forEach { version ->
        GridItem(
          version,
          onItemCancel = {
            onItemCancel(version, it)
          },
          onItemInstall = { generator, isUnmanaged ->
            onItemInstall(version, generator, isUnmanaged)
          }
        )
      }
    }
  }
}

@Composable
private fun GridItem(
  toolVersion: ToolVersionUiState,
  onItemCancel: (FusEnums.UIGenerator) -> Unit = {},
  onItemInstall: (FusEnums.UIGenerator, unmanaged: Boolean) -> Unit = {_, _ -> },
) {
  val i18n = LocalI18n.current
  // While busy the version counts as not installed, so "Installed" is hidden and Install is
  // disabled until the action finishes.
  val idle = toolVersion.isIdle
  val installed = idle && toolVersion.isInstalled
  val buildNumber = toolVersion.buildNumber
  val statusFlow = toolVersion.status
  val progress = toolVersion.actionProgress
  // Hover state stays local to the row. The menu-expanded state is a MutableState handed to
  // GridMenu, so the right-click handler below and the menu button share it.
  var hovered by remember { mutableStateOf(false) }
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  val modifier = Modifier
    .onRightClick {
      contextMenuExpandedState.value = true
    }
    .hoverable(
      onEnter = { hovered = true },
      onExit = { hovered = false }
    )
  // The highlight covers the whole row, including its second line and the spacer below it.
  val backgroundColor = if (hovered) CrystalPalette.General.hover.current else Color.Transparent
  Column(
    modifier.background(color = backgroundColor, shape = RoundedCornerShape(getUnit(1))).fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Spacer(Modifier.height(getUnit(1)))
    Row(
      Modifier.defaultMinSize(minHeight = getUnit(3)).padding(start = getUnit(2), end = getUnit(0.5)).fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.Start
    ) {
      // The weight lets the name take all leftover width, pushing the date and buttons to the
      // right edge.
      Text(
        text = toolVersion.versionName,
        modifier = Modifier.alignByBaseline().padding(end = getUnit(0.25)).weight(1f),
        fontWeight = FontWeight.Medium
      )

      // The date has a fixed width of 12 units, so buttons line up across rows whatever the date's
      // length; busy rows drop the date.
      if (idle) {
        val released = toolVersion.released
        if (released != null) {
          SecondaryText(
            text = i18n.trd(released),
            modifier = Modifier.alignByBaseline().width(getUnit(12)),
            style = MaterialTheme.typography.body2
          )
        }
      }

      alignedByBaseline {
        Box(contentAlignment = Alignment.Center) {
          // Example: idle and not installed gives an enabled, visible button; idle and installed
          // gives a transparent, disabled button with "Installed" drawn in its place; busy gives a
          // transparent, disabled button and no label.
          val enabled = idle && !installed
          Button(
            text = i18n.tr("Install"),
            // Hidden with alpha instead of removed, so the row keeps its layout
            modifier = if (enabled) Modifier.alpha(1f).testTag("button ${buildNumber.toString()}") else Modifier.alpha(0f),
            enabled = enabled,
            onClick = { onItemInstall(FusEnums.UIGenerator.MOUSE, false) }
          )
          // The Box stacks the label over the invisible button, so the label takes the button's
          // space and the menu button does not shift.
          if (installed) {
            SecondaryText(text = i18n.trc("Label indicating the version is already installed", "Installed"), style = MaterialTheme.typography.body2)
          }
        }
        Spacer(Modifier.width(getUnit(0.5)))
        // The menu button sits after the Install slot and shares the row's right-click state.
        GridMenu(
          toolVersion,
          contextMenuExpandedState,
          onItemInstall
        )
      }
    }
    Spacer(Modifier.height(0.5.dp))
    Row(
      Modifier.defaultMinSize(minHeight = getUnit(2)).padding(horizontal = getUnit(2)).fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.SpaceBetween
    ) {
      // Applies the smaller body2 style to the build number, status and Cancel link alike.
      CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2
      ) {
        if (idle) {
          SecondaryText(buildNumber.toString())
        } else {
          if (statusFlow != null) {
            // Subscribes to the status flow, so each new status string recomposes just this text.
            // The text is cut to one line with an ellipsis so long messages do not grow the row.
            val statusText by statusFlow.collectAsState()
            SecondaryText(
              text = statusText,
              modifier = Modifier.padding(end = getUnit(0.5)).weight(1f),
              overflow = TextOverflow.Ellipsis,
              maxLines = 1
            )
          }
          if (progress != null) {
            val progressState by progress.state.collectAsState()
            // Cancel is enabled only while the progress allows cancelling and has not been
            // cancelled yet. The click first asks the progress to cancel with a "Cancelling…"
            // message, then tells the caller.
            Link(
              text = i18n.tr("Cancel"),
              enabled = progressState.isCancelable && !progressState.isCanceled,
              onClick = { progress.cancel(trl("Cancelling…")); onItemCancel(FusEnums.UIGenerator.MOUSE) }
            )
          }
        }
      }
    }
    // The idle spacer and the progress row are both 2 units high, so a row keeps its height when
    // it switches between idle and busy.
    if (idle) {
      Spacer(Modifier.height(getUnit(2)))
    } else {
      Row(
        modifier = Modifier.height(getUnit(2)).padding(horizontal = getUnit(2)).fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
      ) {
        RenderProgress(
          actionProgress = progress,
          indicatorModifier = Modifier.padding(top = getUnit(0.5)).height(3.dp).clip(RoundedCornerShape(1.5.dp)).fillMaxWidth()
        )
      }
    }
  }
}

/**
 * Builds the action menu for one version. Items are added only when they apply, and the menu
 * button is disabled if none do.
 */
@Composable
private fun GridMenu(
  toolVersion: ToolVersionUiState,
  contextExpandedState: MutableState<Boolean>,
  onItemInstall: (FusEnums.UIGenerator, unmanaged: Boolean) -> Unit,
) {
  val navigator = LocalNavigator.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val enterpriseToolboxSettingsProvider = LocalEnterpriseToolboxSettingsProvider.current
  // Collecting the settings recomposes the menu when the enterprise settings change. A null value
  // counts as "unmanaged not allowed".
  val settings by enterpriseToolboxSettingsProvider.settings.collectAsState()
  // The list is rebuilt on every recomposition, so items follow the latest flags and settings.
  val menuItems = mutableListOf<MenuItem>()
  val environmentId = LocalRemoteEnvironmentId.current

  if (toolVersion.whatsNewAvailable) {
    menuItems.add(
      MenuItem(
        text = i18n.tr("What's new"),
        onClick = {
          statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            source = FusEnums.UISource.TOOL_VERSIONS
            tool = toolVersion.toolId
            build = toolVersion.buildNumber
          }

          navigator.navigate(Screen.WhatsNewInAvailableTool(toolVersion.distributionId, toolVersion.toolName, environmentId))
        }
      ),
    )
  }

  // Checks isInstalled directly rather than the idle-gated flag, so this item is offered even
  // while an action runs.
  if (toolVersion.isInstalled) {
    menuItems.add(MenuItem(
      text = i18n.tr("Install one more instance"),
      onClick = {
        with(toolVersion.distributionId) {
          // Inside with, the unqualified toolId and buildNumber are read from distributionId. The
          // "What's new" event instead reads them from toolVersion.
          statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
            action = FusEnums.UIAction.INSTALL_ONE_MORE_INSTANCE
            generator = FusEnums.UIGenerator.MOUSE
            tool = toolId
            build = buildNumber
            source = FusEnums.UISource.OTHER_VERSIONS
          }
        }

        onItemInstall(FusEnums.UIGenerator.MOUSE, false)
      }
    ))
  }

  // Example: null settings, a null flag or false all give false, and the unmanaged item is not
  // added.
  val isUnmanagedMenuEnabled = settings?.allowUnmanagedIdeInstallation?.value ?: false

  if (isUnmanagedMenuEnabled) {
    menuItems.add(MenuItem(
      text = i18n.tr("Install an unmanaged instance"),
      onClick = {
        with(toolVersion.distributionId) {
          statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
            action = FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE
            generator = FusEnums.UIGenerator.MOUSE
            tool = toolId
            build = buildNumber
            source = FusEnums.UISource.OTHER_VERSIONS
          }
        }

        onItemInstall(FusEnums.UIGenerator.MOUSE, true)
      }
    ))
  }

  // Example: a version with no "What's new", not installed and with unmanaged installs disallowed
  // gets an empty list, so the menu button is disabled; a right-click still sets the shared
  // expanded state.
  ItemMenu(
    tooltip = i18n.tr("Actions"),
    items = menuItems,
    modifier = Modifier.testTag("Tool version dropdown"),
    enabled = menuItems.isNotEmpty(),
    contextExpandedState = contextExpandedState
  )
}
