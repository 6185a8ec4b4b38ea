/*
 * Builds the advanced-settings UI from small composables. AdvancedSection reads the I18n and the
 * remote environment id from composition locals and passes them, with the state and the model, to
 * AdvancedSectionCollapsibleContent, whose invoke runs inside a CollapsibleSection. Each title
 * composable renders a translated label. The field composables render Select controls built from
 * the state's options and send each choice straight to a SettingsViewModel.Advanced handler.
 * SshExecutableItems keeps no state of its own: the selected item, the custom path text and the
 * error and dirty flags all belong to the caller and are changed only through the parameters and
 * callbacks.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.tinylog.Level

/** The collapsible "Advanced settings" section; its fields are AdvancedSectionCollapsibleContent's. */
@Composable
fun AdvancedSection(state: SettingsViewState.Advanced, model: SettingsViewModel.Advanced) {
    val i18n = LocalI18n.current
    // The content object is rebuilt on every recomposition, so it always sees the current state,
    // I18n and remote environment id, which may be null for a local environment.
    val content = AdvancedSectionCollapsibleContent(state, i18n, model, LocalRemoteEnvironmentId.current)
    // The same translated string is used as both the title and the hint, and
    // model::onSectionExpand is the expand callback.
    CollapsibleSection({ Text(i18n.tr("Advanced settings")) }, i18n.tr("Advanced settings"), onExpand = model::onSectionExpand) {
        // The content's invoke runs inside the section body, so its fields are laid out as the
        // section's collapsible content.
        with(content) { invoke() }
    }
}

/** What the environment's provider tells about it, one "name: value" line each. */
@Composable
fun AdditionalEnvironmentInformationSection(additionalInformation: Map<LocalizableString, String>) {
    val i18n = LocalI18n.current
    // Lines are spaced half a unit apart, and an empty map renders an empty column.
    Column(verticalArrangement = Arrangement.spacedBy(0.5.unit)) {
        // The lines come out in the map's own iteration order.
        additionalInformation.forEach { (name, value) ->
            Row(horizontalArrangement = Arrangement.spacedBy(1.unit)) {
                // The name is localized with the current I18n, while the value is shown exactly as
                // the provider gave it.
                SecondaryText(name.localize(i18n))
                Text(value)
            }
        }
    }
}

@Composable
internal fun AdvancedContentTitle(i18n: I18n) {
    SecondaryText(i18n.tr("Troubleshooting"))
}

@Composable
internal fun GraphicsApiTitle(i18n: I18n) = Label(i18n.tr("Graphics API:"))

@Composable
internal fun GraphicsApiField(model: SettingsViewModel.Advanced, graphicsApi: GraphicsApi) {
    // The options are every GraphicsApi in AVAILABLE, labelled by name. The selected value comes
    // only from graphicsApi, so a choice shows up only after the caller passes the new value back
    // in.
    Select(GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) }, graphicsApi, onSelectedChange = model::onGraphicsApiChange)
}

@Composable
internal fun LoggingLevelTitle(remDevId: DevEnvironmentId?, i18n: I18n) =
    Label(if (remDevId == null) i18n.tr("Logging level:") else i18n.tr("Agent logging level:"))

@Composable
internal fun LoggingLevelField(state: SettingsViewState.Advanced, level: Level, model: SettingsViewModel.Advanced) {
    // The choices come from the state, while the selected level is passed separately and need not
    // be one of them.
    Select(state.availableLoggingLevels.map { SelectItem(it.name, it) }, level, onSelectedChange = model::onLoggingLevelChange)
}

@Composable
internal fun AdditionalSettingsTitle(i18n: I18n) = Label(i18n.tr("HTTP logging:"))

@Composable
internal fun AdditionalSettingsContent(state: SettingsViewState.Advanced, model: SettingsViewModel.Advanced) {
    // Both the options and the selected verbosity come from the state; a change goes only to the
    // model.
    Select(
        state.availableHttpLoggingVerbosity.map { SelectItem(it.name, it) }, state.httpLoggingVerbosity,
        onSelectedChange = model::onHttpLoggingVerbosityChange
    )
}

@Composable
internal fun SshExecutableTitle(i18n: I18n) = Label(i18n.tr("SSH executable:"))

/**
 * Default, the executables found and Custom; Custom shows a path input that the model validates on
 * each change. The path is flagged only after it has been edited.
 */
@Composable
internal fun SshExecutableItems(
    options: Map<String, SshExecutableItem>,
    model: SettingsViewModel.Advanced,
    selectedEntry: MutableState<SshExecutableItem>,
    customSshPath: TextFieldValue,
    onCustomSshPathChange: (TextFieldValue) -> Unit,
    sshPathIsError: Boolean,
    onSshPathIsErrorChange: (Boolean) -> Unit,
    sshPathIsDirty: Boolean,
    onSshPathIsDirtyChange: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(1.unit)) {
        // Each map key is the visible label, and the entries appear in the map's order.
        Select(options.map { (label, item) -> SelectItem(label, item) }, selectedEntry.value, onSelectedChange = { item ->
            selectedEntry.value = item
            when (item) {
                // Default sends null to the model, so no specific executable is chosen.
                SshExecutableItem.Default -> model.onSshExecutableChange(null)
                is SshExecutableItem.Entry -> model.onSshExecutableChange(item.sshExecutable)
                // Choosing Custom with blank text calls nothing, and the error flag keeps its last
                // value. Choosing it with text already typed validates that text again right away;
                // a false result from the model sets the error flag. The dirty flag is not set
                // here, so a stale path is not shown as an error until it is edited.
                SshExecutableItem.Custom -> if (customSshPath.text.isNotBlank()) {
                    onSshPathIsErrorChange(!model.onCustomSshExecutablePathChange(customSshPath.text))
                }
            }
        })
        // The input is shown only while Custom is selected. Its text stays with the caller, so
        // switching away and back brings the old path back.
        if (selectedEntry.value == SshExecutableItem.Custom) {
            Input(customSshPath, onValueChange = { value ->
                if (value.text != customSshPath.text) {
                    onSshPathIsDirtyChange(true)
                    onSshPathIsErrorChange(!model.onCustomSshExecutablePathChange(value.text))
                }
                onCustomSshPathChange(value)
            }, isError = sshPathIsError && sshPathIsDirty)
        }
    }
}
