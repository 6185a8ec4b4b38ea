/*
 * Renders the configuration part of an installed tool's settings from a ConfigurationSection view
 * state and sends every edit back to the InstalledToolMetaViewModel. Each optional block appears
 * only when its value in config is non-null: the admin and split-mode toggles, the IntelliJ
 * settings and the shell script name. The IntelliJ block also needs remDevId to be null. Inside
 * it, the VM-options flag picks either per-directory inputs or a single data location input. The
 * VM options editor runs on the caller's localScope, and the reset action shows only while the
 * enterprise config manager reports a connection.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.Label
import com.jetbrains.toolbox.integration.OSIntegrationManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumnScope

@Composable
internal fun CollapsibleColumnScope.ConfigurationSectionContent(
    model: InstalledToolMetaViewModel,
    config: InstalledToolSettingsViewState.ConfigurationSection,
    remDevId: DevEnvironmentId?,
    localScope: CoroutineScope,
    i18n: I18n,
) {
    // The text field keeps its own TextFieldValue so cursor and selection survive recomposition.
    // Because remember has no key, the value is taken from config.displayName only once, and a
    // null name starts as "".
    var displayName by remember { mutableStateOf(TextFieldValue(config.displayName ?: "")) }
    DisplayNameField(displayName) { tfv ->
        // An empty custom name clears it
        if (tfv.text != displayName.text)
            model.onCustomNameChanged(tfv.text.ifEmpty { null })
        displayName = tfv
    }

    // When runAsAdmin is null the toggle is not shown at all.
    config.runAsAdmin?.let {
        BooleanPreference(
            i18n.tr("Run as administrator"),
            value = it,
            onChange = remember(model) { model::onRunAsAdministratorValueChanged },
        )
    }

    config.runInSplitMode?.let {
        BooleanPreference(
            text = "Run in Split mode",
            value = it,
            onChange = remember(model) { model::onRunInSplitModeValueChanged },
        )
    }

    config.intellijSettings?.let { intellijSettings ->
        if (remDevId == null) {
            val osIntegration = LocalOsIntegration.current
            // The path is split at the platform separator so the label can wrap, and it is
            // recomputed only when the default location changes. A null location yields an empty
            // string.
            val splitDefaultSettingsPath = remember(intellijSettings.defaultSettingsLocation) {
                (intellijSettings.defaultSettingsLocation?.toString() ?: "").breakable(File.separatorChar)
            }

            Field { ijSettingsContent(intellijSettings, model, splitDefaultSettingsPath, i18n, osIntegration) }

            val xmx = intellijSettings.xmx
            val defaultXmx = intellijSettings.defaultXmx
            // Only xmx is replaced in a copy of the current settings, and all other fields are
            // sent back unchanged.
            XmxField(xmx, defaultXmx) { newXmx: String ->
                model.onIntellijSettingsChanged(intellijSettings.copy(xmx = newXmx))
            }

            // With default VM options in use, neither directory editor is shown.
            if (!intellijSettings.useDefaultVmOptions) {

                if (intellijSettings.advancedIDEDirectoryManagementEnabled) {
                    val ideDirectoriesState = intellijSettings.ideDirectories
                    // Keyed on intellijSettings so the copy is built from the settings of this
                    // composition rather than from stale ones.
                    val onIDEDirectoriesChange = remember(model, intellijSettings) { { ideDirectories: IDEDirectories ->
                        model.onIntellijSettingsChanged(intellijSettings.copy(ideDirectories = ideDirectories))
                    } }

                    // Returns a warning when the chosen path equals the default one, else null. A
                    // null default never equals a String, so it yields null.
                    fun validate(selectedPath: String, defaultLocation: String?): String? {
                        return if (selectedPath == defaultLocation) {
                            "Using the default directory may cause setting conflicts with other IDEs."
                        } else {
                            null
                        }
                    }

                    // Each validator builds the default directories from defaultSettingsLocation
                    // and compares only its own part: config, system, plugins or logs.
                    val onConfigPathChange = remember(intellijSettings) { { newConfigPath: String ->
                        validate(newConfigPath, intellijSettings.defaultSettingsLocation?.toIDEDirectories()?.config?.value)
                    } }

                    val onSystemPathChange = remember(intellijSettings) { { newSystemPath: String ->
                        validate(newSystemPath, intellijSettings.defaultSettingsLocation?.toIDEDirectories()?.system?.value)
                    } }

                    val onPluginsPathChange = remember(intellijSettings) { { newPluginsPath: String ->
                        validate(newPluginsPath, intellijSettings.defaultSettingsLocation?.toIDEDirectories()?.plugins?.value)
                    } }

                    val onLogsPathChange = remember(intellijSettings) { { newLogPath: String ->
                        validate(newLogPath, intellijSettings.defaultSettingsLocation?.toIDEDirectories()?.logs?.value)
                    } }

                    IDEDirectoriesInput(
                        ideDirectoriesState,
                        onIDEDirectoriesChange,
                        validateConfig = onConfigPathChange,
                        validateSystem = onSystemPathChange,
                        validatePlugins = onPluginsPathChange,
                        validateLogs = onLogsPathChange,
                    )

                } else {
                    val dataLocationState = intellijSettings.dataLocation
                    val onDataLocationChange = remember(model, intellijSettings) {
                        { configLocation: String ->
                            model.onDataLocationChanged(intellijSettings.copy(dataLocation = configLocation))
                        }
                    }

                    // Unlike the per-directory checks, this one compares the whole IDEDirectories
                    // derived from both locations, so the warning appears only when all derived
                    // paths match.
                    val onDataLocationValidate = remember(intellijSettings) { { newDataLocation: String ->
                        val newPaths = newDataLocation.toIDEDirectories()
                        val defaultPaths = intellijSettings.defaultSettingsLocation?.toIDEDirectories()
                        if (newPaths == defaultPaths) {
                            "Using the default directory may cause setting conflicts with other IDEs."
                        } else null
                    } }

                    DataLocationInput(
                        dataLocationState,
                        onDataLocationChange,
                        validate = onDataLocationValidate,
                    )
                }
            }

            // Clicking starts the editor in localScope and does not block composition. Keyed on
            // scope and model so a new scope is picked up.
            val onEditJvmOptions = remember(localScope, model) { {
                localScope.launch { editJvmOptionsCoroutine(model) }
                // Makes the lambda return Unit instead of the Job from launch, which fits the
                // click callback type.
                Unit
            } }
            EditJvmOptionsField(onEditJvmOptions)
            val enterpriseConfigManager = LocalEnterpriseConfigManager.current
            // The connection flow is collected as Compose state, so a change redraws this section.
            val isConnected = enterpriseConfigManager.isConnected
                .collectAsState().value
            // Comparing with true shows the reset field only when the collected value is exactly
            // true.
            if (isConnected == true) {
                ResetAllSettingsField(config.resetAllSettingsToolName, model::resetAllSettings)
            }
        }
    }

    config.shellScript?.let {

        // Passes both the current and the default script name, and changes go straight to the
        // model.
        ShellScriptNameField(it.name, it.defaultName, model::onShellScriptNameChanged)
    }
}

// The IDE's default settings location, with a button that shows it in the file manager.
@Composable
private fun RowScope.ijSettingsContent(
    intellijSettings: InstalledToolSettingsViewState.IntelliJSettings,
    model: InstalledToolMetaViewModel,
    splitDefaultSettingsPath: String,
    i18n: I18n,
    osIntegration: OSIntegrationManager,
) {
    // A weight with fill false lets the label shrink to share the row with the button but not
    // stretch beyond its text.
    Label(i18n.tr("Settings location: {{path}}", "path" to splitDefaultSettingsPath), Modifier.weight(1f, fill = false))
    if (intellijSettings.defaultSettingsLocation != null) {
        // The helper's result is invoked at once to emit the button. It is left out when there is
        // no default location to open.
        ConfigurationSectionShowInFolderTooltip(i18n, osIntegration, intellijSettings)()
    }
}

// Opens the tool's VM options file in an editor.
private suspend fun editJvmOptionsCoroutine(model: InstalledToolMetaViewModel) = model.openVmOptions()
