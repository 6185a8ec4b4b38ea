package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.EventGenerator

// Small tool UI helpers: lambdas that log usage statistics, read and write
// remembered state, and set semantics.

private fun FusFieldDescriptions.UIToolAction.logAvailableToolOpen(availableTool: AvailableToolViewState) {
  // Always recorded as a mouse open, keyed by the tool id alone.
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
  tool = availableTool.toolId
}

// Logs the click on an available tool and opens its screen.
private fun openAvailableToolTelemetry(
  statistics: StatisticsManager,
  navigator: Navigator,
  remDevId: DevEnvironmentId,
  availableTool: AvailableToolViewState
) {
  // The event is logged before navigating, so it is already recorded if navigation throws.
  statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
    logAvailableToolOpen(availableTool)
  }
  navigator.navigate(Screen.NewAvailableTool(remDevId, availableTool.toolId, availableTool.name))
}

/**
 * Returns the value current at the call; later changes to the State are not reflected in the
 * result.
 */
private fun currentEnterpriseSettings(settings: State<EnterpriseToolboxSettings>): EnterpriseToolboxSettings {
  return settings.value
}

// Exposes the tool row as a button with its accessible text.
private fun SemanticsPropertyReceiver.toolSemantics(accessibleContent: String) {
  role = Role.Button
  text = AnnotatedString(accessibleContent)
}

private fun badgesEnterpriseSettings(settings: State<EnterpriseToolboxSettings>): EnterpriseToolboxSettings {
  return settings.value
}

/**
 * Reads and writes share one MutableState, so a value set here is seen by every reader of that
 * holder.
 */
private fun displayDelayedProgress(displayDelayedProgressHolder: MutableState<Boolean>): Boolean {
  return displayDelayedProgressHolder.value
}

private fun setDisplayDelayedProgress(displayDelayedProgressHolder: MutableState<Boolean>, newValue: Boolean) {
  displayDelayedProgressHolder.value = newValue
}

private fun installedSelfSettings(settings: State<SelfSettings>): SelfSettings {
  return settings.value
}

private fun installedEnterpriseSettings(
  enterpriseToolboxSettings: State<EnterpriseToolboxSettings>
): EnterpriseToolboxSettings {
  return enterpriseToolboxSettings.value
}

private fun FusFieldDescriptions.UIPopupEvent.uiInstalledToolsPopup(
  popupAction: FusEnums.UIAction,
  uiSelectedItem: FusEnums.UISelectedItem?
) {
  generator = FusEnums.UIGenerator.MOUSE
  // This popup event is always recorded as a mouse action with manuallyInstalled set to false,
  // whatever the tool.
  manuallyInstalled = false
  action = popupAction
  selectedItem = uiSelectedItem
}

private fun logInstalledToolsPopup(
  statisticsManager: StatisticsManager,
  action: FusEnums.UIAction,
  uiSelectedItem: FusEnums.UISelectedItem?
) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
    uiInstalledToolsPopup(action, uiSelectedItem)
  }
}

private fun logMenuExpanded(
  logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
  open: Boolean
) {
  // Expanding maps to OPEN and collapsing to CLOSE; neither carries a selected item, so the item
  // is always null here.
  logMenuAction(if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE, null)
}

private fun logMenuItemSelected(
  logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
  item: FusEnums.UISelectedItem
) {
  // Choosing an entry is logged as ACTION together with the chosen item, unlike open and close.
  logMenuAction(FusEnums.UIAction.ACTION, item)
}

private val logSettingsOpen: FusFieldDescriptions.UISettings.() -> Unit = {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
}

private fun FusFieldDescriptions.UIToolAction.uiWhatsNewTool(toolState: InstalledToolViewState) {
  action = FusEnums.UIAction.OPEN
  generator = FusEnums.UIGenerator.MOUSE
  // Marks the open as coming from the tool tab; withTool attaches both id and build, unlike the
  // available-tool event, which sets only the id.
  source = FusEnums.UISource.TOOL_TAB
  withTool(toolState.toolId, toolState.build)
}

private fun onWhatsNewClick(
  logMenuItemClick: (FusEnums.UISelectedItem) -> Unit,
  statisticsManager: StatisticsManager,
  navigator: Navigator,
  toolState: InstalledToolViewState,
  remDevId: DevEnvironmentId
) {
  // One click logs two events, first the menu selection through the caller's callback and then the
  // whatsNew counter with the tool's id and build, both before navigating.
  logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
  statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
    uiWhatsNewTool(toolState)
  }

  navigator.navigate(
    Screen.WhatsNewInInstalledTool(
      toolState.name,
      toolState.version,
      toolState.build,
      toolState.channelId,
      false,
      remDevId,
      null
    )
  )
}

private fun activeAccountValue(activeAccount: State<JetBrainsAccount?>): JetBrainsAccount? {
  return activeAccount.value
}

private fun activeEnterpriseAccountValue(
  activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>
): ToolboxEnterpriseAccount? {
  return activeEnterpriseAccount.value
}

private fun forwardCloseRequest(onCloseRequest: (EventGenerator) -> Unit, generator: EventGenerator) {
  onCloseRequest(generator)
}

private fun forwardOpenRequest(onOpenRequest: (EventGenerator) -> Unit, generator: EventGenerator) {
  onOpenRequest(generator)
}
