/*
 * Builds the configuration part of an installed tool's settings screen as Compose UI. Fields
 * report edits upward through callbacks instead of holding the settings themselves. The heap-size
 * field keeps its own edit buffer and validity state, and it sends a value back as a megabyte
 * string only when the input is valid and changed. The directory inputs each replace one path in
 * an immutable directories value. Expanding the section and opening the JVM options editor log
 * usage events through the statistics manager taken from the composition locals.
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

/**
 * Reads the remote environment id, statistics manager, i18n and a coroutine scope from the
 * composition, then passes them with the model and config to ConfigurationSectionContent inside a
 * collapsible section.
 */
@Composable
fun ConfigurationSection(
  config: InstalledToolSettingsViewState.ConfigurationSection,
  model: InstalledToolMetaViewModel,
) {
  val remDevId = LocalRemoteEnvironmentId.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()

  CollapsibleSection(
    titleContent = { Text(text = i18n.tr("Configuration")) },
    accessibleContent = i18n.tr("Configuration"),
    onExpand = remember(statisticsManager) {
      {
        statisticsManager.logger
          .logVararg(Fus.Counters.UI.toolSettings) {
            action = FusEnums.UIAction.EXPAND_SECTION
            // Records the argument CollapsibleSection passes to onExpand as the event's generator.
            generator = it
            section = FusEnums.SelfSettingsSection.CONFIGURATION
          }
      }
    }
  ) {
    ConfigurationSectionContent(model, config, remDevId, localScope, i18n)
  }
}

@Composable internal fun DisplayNameField(
  value: TextFieldValue,
  onInput: (TextFieldValue) -> Unit,
) {
  val i18n = LocalI18n.current
  // Uses the default field paddings but with a zero top; start and end are always resolved for
  // left-to-right layout.
  Field(
    paddings = PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
      bottom = DefaultFieldPaddings.calculateBottomPadding(),
    )
  ) {
    Input(
      value = value,
      onValueChange = onInput,
      label = i18n.tr("Display name"),
    )
  }
}

/**
 * Empty or non-numeric text becomes 0 rather than failing.
 */
private fun String.toLongOrZero() = this.toLongOrNull() ?: 0L

// Converts a JVM heap size value to megabytes; a value without a unit suffix counts as bytes.
fun normalizeXmx(xmx: String): Long {
  // The unit is picked from the last character, and integer division truncates. "512m" gives 512,
  // "2g" gives 2048, "1048576k" gives 1024, and "268435456" gives 256. "1000k" gives 0, and an
  // empty or non-numeric string also gives 0.
  return when (xmx.lastOrNull()) {
    'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
    'm', 'M' -> xmx.dropLast(1).toLongOrZero()
    'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
    else -> xmx.toLongOrZero() / 1024 / 1024
  }
}

/**
 * Shows the heap size in megabytes, checks the typed text against the default, and reports
 * accepted edits as "<n>m".
 */
@Composable internal fun XmxField(
  xmx: String?,
  defaultXmx: String,
  onChange: (String) -> Unit,
) {
  val i18n = LocalI18n.current
  // A null xmx becomes an empty text, so the input shows the default as its placeholder.
  val normalizedXmx = xmx?.let(::normalizeXmx)
  val normalizedDefaultXmx = remember(defaultXmx) { normalizeXmx(defaultXmx) }

  val itemValueString = normalizedXmx?.toString() ?: ""

  val itemValue = TextFieldValue(itemValueString, selection = TextRange(itemValueString.length))
  // Keyed on the shown text, so a new xmx from outside discards the pending edit.
  val inputValueState = remember(itemValueString) { mutableStateOf(itemValue) }
  val input = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }
  val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy()) {
    // Invalid means non-empty text that does not parse as a Long, for example "12a".
    input.value.isNotEmpty() && input.value.toLongOrNull() == null
  }
  // A non-numeric or empty input maps to Long.MAX_VALUE here, so only a parsed number below the
  // default counts as out of range. With a default of 2048, "1024" is out of range.
  val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy()) {
    (input.value.toLongOrNull() ?: Long.MAX_VALUE) < normalizedDefaultXmx
  }
  // An empty input counts as valid, but the change handler never reports it.
  val isValidXmxState = derivedStateOf(structuralEqualityPolicy()) {
    !isInvalidXmxState.value && !isOutOfRangeXmxState.value
  }

  Field(
    description = {
      Box {
        // The three labels share one Box so they fade in and out over one another. The valid and
        // out-of-range cases show the same recommendation text.
        FastFadeInOut(isValidXmxState.value) {
          Label(i18n.tr("At least {{defaultXmx}}MB recommended", "defaultXmx" to normalizedDefaultXmx.toString()))
        }

        FastFadeInOut(isInvalidXmxState.value) {
          Label(i18n.tr("Invalid numeric value received"))
        }

        FastFadeInOut(isOutOfRangeXmxState.value) {
          Label(i18n.tr("At least {{defaultXmx}}MB recommended", "defaultXmx" to normalizedDefaultXmx.toString()))
        }
      }
    },
  ) {
    // Remembered without a key, so the user's TextFieldValue, including its cursor and selection,
    // outlives changes to xmx.
    var userInputValue by remember { mutableStateOf(itemValue) }
    // Keep showing the user's own edit as long as it still matches the current value.
    val toShow = if (itemValueString == userInputValue.text) userInputValue else inputValueState.value
    Row(verticalAlignment = Alignment.CenterVertically) {
      Label(text = i18n.tr("Maximum heap size"), modifier = Modifier.alignByBaseline())
      Spacer(Modifier.width(1.unit))
      Input(
        value = toShow,
        onValueChange = remember(inputValueState, isValidXmxState, normalizedXmx, onChange) {
          {
            // Both states are written before validity is read, so the check sees the new text.
            inputValueState.value = it
            userInputValue = it
            if (isValidXmxState.value) {
              // Reports only when the text is non-empty and differs from the current value. With
              // xmx "1024m", typing "2048" sends "2048m", while typing "1024" sends nothing.
              it.text
                .takeIf { it.isNotEmpty() && it.toLongOrNull() != normalizedXmx }
                ?.let { onChange("${it}m") }
            }
          }
        },
        modifier = Modifier
          .alignByBaseline()
          .width(7.unit)
          .testTag("heapSize"),
        isError = !isValidXmxState.value,
        placeholder = normalizedDefaultXmx.toString(),
      )
      Spacer(Modifier.width(1.unit))
      Text(text = i18n.tr("MB"), modifier = Modifier.alignByBaseline())
    }
  }
}

/**
 * Forwards each edit to onChange and passes the same text back unchanged as the lambda's result.
 */
@Composable internal fun DataLocationInput(
  dataLocation: String,
  onChange: (newValue: String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String?)? = null,
) {
  val i18n = LocalI18n.current
  val label = i18n.tr("System, config and logs directory")
  PathInput(
    path = dataLocation,
    onValueChange = {
      onChange(it)
      it
    },
    label = label,
    filePickerLabel = i18n.tr("Select…"),
    enabled = enabled,
    validate = validate,
  )
}

/**
 * Works like DataLocationInput, except the label is a LocalizableString that is localized here.
 */
@Composable private fun IDEDirectoryInput(
  path: String,
  name: LocalizableString,
  onChange: (newValue: String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String?)? = null,
) {
  val i18n = LocalI18n.current
  PathInput(
    path = path,
    onValueChange = {
      onChange(it)
      it
    },
    label = name.localize(i18n),
    filePickerLabel = i18n.tr("Select…"),
    enabled = enabled,
    validate = validate,
  )
}

/**
 * Each input shows one path, with null shown as empty. An edit emits a copy of ideDirectories with
 * only that path replaced, taking the other three from the value given at this composition.
 * Editing a missing path produces a PathWithVariables, not null.
 */
@Composable internal fun IDEDirectoriesInput(
  ideDirectories: IDEDirectories,
  onChange: (IDEDirectories) -> Unit,
  enabled: Boolean = true,
  validateConfig: ((String) -> String?)? = null,
  validateSystem: ((String) -> String?)? = null,
  validatePlugins: ((String) -> String?)? = null,
  validateLogs: ((String) -> String?)? = null,
) {
  IDEDirectoryInput(
    path = ideDirectories.config?.value ?: "",
    name = trl("Config directory"),
    onChange = { onChange(ideDirectories.copy(config = PathWithVariables(it))) },
    enabled = enabled,
    validate = validateConfig,
  )
  IDEDirectoryInput(
    path = ideDirectories.system?.value ?: "",
    name = trl("System directory"),
    onChange = { onChange(ideDirectories.copy(system = PathWithVariables(it))) },
    enabled = enabled,
    validate = validateSystem,
  )
  IDEDirectoryInput(
    path = ideDirectories.plugins?.value ?: "",
    name = trl("Plugins directory"),
    onChange = { onChange(ideDirectories.copy(plugins = PathWithVariables(it))) },
    enabled = enabled,
    validate = validatePlugins,
  )
  IDEDirectoryInput(
    path = ideDirectories.logs?.value ?: "",
    name = trl("Logs directory"),
    onChange = { onChange(ideDirectories.copy(logs = PathWithVariables(it))) },
    enabled = enabled,
    validate = validateLogs,
  )
}

@Composable internal fun EditJvmOptionsField(
  onClick: () -> Unit,
) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    Link(
      i18n.tr("Edit JVM options…"),
      Modifier.testTag("editJvmOptionsButton"),
      onClick = remember(statisticsManager, onClick) {
        {
          // Logs the open event with a mouse generator before calling onClick, whatever input
          // triggered the link.
          statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
          onClick()
        }
      },
    )
  }
}

@Composable internal fun ResetAllSettingsField(
  toolName: String,
  onConfirm: () -> Unit,
) {
  val i18n = LocalI18n.current
  // The dialog's visibility is local remembered state. The button opens it, and confirm or cancel
  // closes it.
  var resetAllSettingsDialogState by remember { mutableStateOf(false) }
  if (resetAllSettingsDialogState) {
    ResetAllSettingsDialog(
      toolName = toolName,
      onConfirm = remember(onConfirm) {
        {
          // onConfirm runs before the dialog closes, so the dialog is still shown while it
          // executes.
          onConfirm()
          resetAllSettingsDialogState = false
        }
      },
      onCancel = remember {
        {
          resetAllSettingsDialogState = false
        }
      },
    )
  }
  Field {
    Button(
      i18n.tr("Reset all settings…"),
      danger = true,
      onClick = remember {
        {
          resetAllSettingsDialogState = true
        }
      },
    )
  }
}

/**
 * A confirmation dialog marked as dangerous. Its message names the tool and a fixed service name
 * passed into the translation.
 */
@Composable
fun ResetAllSettingsDialog(
  toolName: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit,
) {
  val i18n = LocalI18n.current
  Dialog(
    primaryButton = i18n.tr("Reset"),
    onPrimaryAction = remember(onConfirm) { { onConfirm() } },
    danger = true,
    dismissButton = i18n.tr("Cancel"),
    onDismissAction = remember(onCancel) { { onCancel() } },
    content = {
      Column {
        Text(
          text = i18n.tr(
            "VM options, installed and disabled plugins for {{toolName}} will be reset to the state provided by {{ideServicesName}}.",
            "toolName" to toolName,
            "ideServicesName" to "JetBrains IDE Services",
          ),
        )
        Text(i18n.tr("This operation cannot be undone."))
      }
    },
  )
}
