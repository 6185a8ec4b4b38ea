/*
 * The Configuration section of an installed tool. It is a collapsible section that records a usage
 * event each time it is expanded. Its body shows fields for the display name, system directory,
 * max heap, VM options and a full reset. Values flow from the configuration state into the fields,
 * and each edit becomes a call on InstalledToolMetaViewModel, so the fields change only when new
 * state comes back.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

// The older rival body of ConfigurationSection (display name, system directory, xmx as separate
// view-model calls); the current body is ConfigurationSectionContent.
@Composable
fun ConfigurationSection(
  config: InstalledToolSettingsViewState.ConfigurationSection,
  model: InstalledToolMetaViewModel,
) {
  val remDevId = LocalRemoteEnvironmentId.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()

  // The expand lambda is remembered per statistics manager, so recompositions reuse the same
  // callback instance.
  CollapsibleSection(
    title = { Text(text = i18n.tr("Configuration")) },
    hint = i18n.tr("Configuration"),
    onExpand = remember(statisticsManager) {
      {
        // Each expansion of the section is recorded as a usage event for the configuration
        // section.
        statisticsManager.logger
          .logVararg(Fus.Counters.UI.toolSettings) {
            // The lambda's argument, whatever CollapsibleSection passes on expansion, is recorded
            // as the event's generator.
            action = FusEnums.UIAction.EXPAND_SECTION
            generator = it
            section = FusEnums.SelfSettingsSection.CONFIGURATION
          }
      }
    }
  ) {
    // A saved override wins over the default name.
    val displayNameRaw = config.savedDisplayNameOverride ?: config.displayNameDefault
    // The value is rebuilt only when the name text changes, with the caret placed after the last
    // character.
    val displayName = remember(displayNameRaw) {
      // For a 5-character name the selection is TextRange(5), a collapsed caret at the end.
      TextFieldValue(displayNameRaw, TextRange(displayNameRaw.length))
    }
    DisplayNameField(displayName) {
      // Only the edited text reaches the model; the caret and selection of the edit are dropped.
      model.updateDisplayName(it.text)
    }

    // The onChange lambda replaces only the system path, wrapped as PathWithVariables, through a
    // copy of the IDE directories; the other directories keep their values. The input is disabled
    // while the directory is being reset.
    DataLocationInput(
      dataLocation = config.systemInputState.path,
      onChange = { model.updateIdeDirectories { copy(system = PathWithVariables(it)) } },
      enabled = !config.systemInputState.isResetting,
      validate = model::validateSystemDirectory,
    )

    // The saved value and the default go to the field together, and each new value is handed to
    // updateXmx.
    XmxField(xmx = config.savedXmx, defaultXmx = config.defaultXmx) {
      model.updateXmx(it)
    }

    EditJvmOptionsField {
      model.openVMOptionsEditor()
    }

    ResetAllSettingsField(config.toolName) {
      model.resetAllSettings()
    }
  }
}

