/*
 * Renders the screen of one remote environment from its view model. While the environment flow is
 * still null, a loading page stands in. After that, the environment's state, actions, usage, tool
 * list, settings and self-update are collected and fed into a titled page with four tabs. The
 * selected tab and the highlight are kept in the navigator's current Screen.GatewayEnvironment
 * when there is one, so they stay with that navigation entry. Otherwise, locally remembered state
 * is used.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.gateway.UnknownBackgroundColors
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.projects.RemoteProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.settings.AppSettingsList
import com.jetbrains.toolbox.viewmodel.gateway.GatewayEnvironmentViewModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.animations.LocalHighlightedElement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * The screen of one remote environment: its name (renamed in place when the environment allows),
 * then the tabs of [com.jetbrains.toolbox.ui.navigation.Screen.GatewayEnvironment]. An action that
 * closes the page, like deleting the environment, goes back through [onBack].
 */
@Composable
fun GatewayEnvironmentView(model: GatewayEnvironmentViewModel, onBack: () -> Unit) {
  val i18n = LocalI18n.current
  // The safe cast gives null when the navigator's current screen is of another type. The
  // remembered fallbacks on the next two lines then take over.
  val screen = LocalNavigator.current.current.collectAsState().value as? Screen.GatewayEnvironment
  val selectedTab = screen?.observableSelectedTab ?: remember { mutableStateOf(GatewayEnvironmentTab.Tools) }
  val highlighted = screen?.observableHighlightedElement ?: remember { mutableStateOf<HighlightTarget?>(null) }
  val environment = model.environment.collectAsState().value
  // The function returns early before collecting any flow of the environment's state. The loading
  // page gets only the id as text and the unknown-background colors.
  if (environment == null) {
    GatewayEnvironmentLoadingPage(model.devEnvironmentId.toString(), UnknownBackgroundColors)
    return
  }
  val state by environment.state.collectAsState()
  val actions by state.actions.collectAsState()
  // Usage starts as null until the flow emits, and the traffic line in Troubleshooting stays
  // hidden until then.
  val usage by model.usage.collectAsState(null)
  val toolsList by model.toolsList.collectAsState()
  val settings by model.settings.collectAsState()
  val selfUpdate by model.selfUpdate.collectAsState()
  GatewayView(
    ViewTitle(state.name.notr(), onTitleChange = environment.renameCallback, additionalActions = actions.filter { it.suitableForEnvironmentView }),
    state.backgroundColors,
    contentPadding = PaddingValues(0.unit),
  ) {
    // Descendants receive the environment id and the highlighted element. The HighlightedElement
    // is rebuilt only when the highlighted value changes.
    CompositionLocalProvider(
      LocalRemoteEnvironmentId provides model.devEnvironmentId,
      LocalHighlightedElement provides remember(highlighted.value) { HighlightedElement(highlighted.value) },
    ) {
      // The selection maps to and from GatewayEnvironmentTab by ordinal and entries index. The
      // item at position i in this list must therefore match enum entry i, or choosing a tab
      // selects the wrong one.
      TabSwitch(
        items = listOf(
          TabSwitchItemTitleImpl(i18n.tr("Tools"), scrollable = false) {
            // A null tool list shows a loading text in place of the list.
            toolsList?.let { ToolsList(it) } ?: SecondaryText(i18n.tr("Loading…"))
          },
          TabSwitchItemTitleImpl(i18n.tr("Projects"), scrollable = false) { RemoteProjectsList(model.projectList) },
          TabSwitchItemTitleImpl(i18n.tr("Settings"), scrollable = false, contentPadding = PaddingValues()) {
            // The same highlight state is passed on to the settings list.
            AppSettingsList(environment, settings, selfUpdate, highlighted)
          },
          TabSwitchItemTitleImpl(i18n.tr("Troubleshooting")) {
            ScrollableColumn(verticalArrangement = Arrangement.spacedBy(1.unit)) {
              // The status text comes from combining the environment's state with its agent's
              // state.
              Text(getConnectionStatus(state.environmentState, state.agentState).text.localize(i18n))
              state.secondaryInformation?.let { SecondaryText(it) }
              usage?.let {
                // Speeds are converted to Long before formatting, while totals are passed
                // unchanged.
                SecondaryText("↓ ${humanFileSize(it.downSpeedBytes.toLong())}/s (${humanFileSize(it.downBytesTotal)})  " +
                              "↑ ${humanFileSize(it.upSpeedBytes.toLong())}/s (${humanFileSize(it.upBytesTotal)})")
              }
              // A null additionalInformation adds no lines. Each entry shows its localized name
              // followed by its value.
              environment.additionalInformation?.forEach { (name, value) -> SecondaryText("${name.localize(i18n)}: $value") }
              // Buttons that do not fit the width wrap onto a next line (in one row they were squeezed
              // and their labels broken mid-word).
              FlowRow(horizontalArrangement = Arrangement.spacedBy(1.unit), verticalArrangement = Arrangement.spacedBy(1.unit)) {
                // Delimiters and read-only actions get no button. The title bar, by contrast,
                // shows only the actions marked suitableForEnvironmentView.
                actions.filterNot { it.delimiter || it.readOnly }.forEach { action ->
                  Button(action.text, enabled = action.enabled, danger = action.dangerous) {
                    // The page closes only when run returns true and the action is marked to close
                    // it. A false result keeps the page open.
                    if (action.run() && action.shouldClosePage) onBack()
                  }
                }
              }
            }
          },
        ),
        selectedTabIndex = selectedTab.value.ordinal,
        onSelectionChanged = { index, _ -> selectedTab.value = GatewayEnvironmentTab.entries[index] },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
      )
    }
  }
}
