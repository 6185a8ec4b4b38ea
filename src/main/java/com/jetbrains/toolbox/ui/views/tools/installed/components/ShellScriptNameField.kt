/*
 * Renders the shell script name input for an installed tool, together with status text about where
 * shell scripts are generated. The top-level composable reads settings, validates the launchers
 * directory, and decides which label and description to show. The helper composables render those
 * parts. Every "Configure…" link routes through one navigation helper that logs a statistics event
 * before opening Settings. The name-error flag is owned by the input and passed down to the
 * description, so a rejected name shows its hint under the field.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Row
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.shell.validateDirectoryBlocking
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalShellLauncherNameValidator
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Reports a name to onChange only after it passes the validator, so the caller never receives an
 * invalid name. scriptName is used only as the initial text.
 */
@Composable
fun ShellScriptNameField(scriptName: String?, defaultShellScriptName: String, onChange: (String) -> Unit) {
    val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
    val shellLauncherNameValidator = LocalShellLauncherNameValidator.current
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current

    // Collected as state, so any settings change recomposes this field and re-runs the keyed
    // remembers below.
    val selfSettings by settingsManager.settings.collectAsState()

    // Remembered without a key, so an error flag set while typing survives settings changes even
    // though the edited text itself is reset.
    val shellScriptNameErrorState = remember { mutableStateOf(false) }
    val shellScriptsAreEnabled = selfSettings.shellScripts.enabled

    // A null display path becomes "", and that empty string is what gets validated and shown as
    // the location.
    val shellScriptsLocation = remember(selfSettings) {
        shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: ""
    }

    // Validation blocks the composing thread and is redone only when the path or the enabled flag
    // changes. When scripts are disabled, no check runs and the result is Valid, so no location
    // error can appear.
    val locationValidationResult = remember(shellScriptsLocation, shellScriptsAreEnabled) {
        if (shellScriptsAreEnabled) {
            shellLaunchersDirectoryManager.validateDirectoryBlocking(shellScriptsLocation)
        } else ShellLaunchersDirectoryValidationResults.Valid
    }
    // A blocking error disables the input and greys out the location line, while a non-blocking
    // error only shows the red label.
    val locationErrorIsBlocking = locationValidationResult is ShellLaunchersDirectoryValidationResults.Error && locationValidationResult.isBlocking

    // The label is chosen in order: disabled first, then any location error, otherwise none. The
    // description exists only while enabled. As a result, exactly one "Configure…" link is visible
    // in each case, which is why all three can share one test tag.
    Field(
        label = if (!shellScriptsAreEnabled) {
            {
                ShellScriptsDisabledLabel()
            }
        } else if (locationValidationResult is ShellLaunchersDirectoryValidationResults.Error) {
            {
                LocationErrorLabel(locationValidationResult)
            }
        } else null,
        description = if (shellScriptsAreEnabled) {
            {
                Description(
                    shellScriptsLocation = shellScriptsLocation,
                    shellScriptNameErrorState = shellScriptNameErrorState.value,
                    locationErrorIsBlocking = locationErrorIsBlocking,
                    locationValidationResult = locationValidationResult
                )
            }
        } else null,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // The edited name is reset to the stored one whenever shell scripts get enabled or disabled
            var shellScriptNameState by remember(selfSettings.shellScripts.enabled) { mutableStateOf(TextFieldValue(scriptName ?: "")) }
            // Typing is allowed only when scripts are enabled and the location has no blocking
            // error.
            Input(
                value = shellScriptNameState,
                modifier = Modifier.testTag("shellScriptNameInput"),
                enabled = shellScriptsAreEnabled && !locationErrorIsBlocking,
                placeholder = i18n.tr("Shell script name"),
                isError = shellScriptNameErrorState.value,
                onChange = { newValue: TextFieldValue ->
                    if (newValue.text != shellScriptNameState.text) {
                        // Validation runs only when the text differs, so caret or selection moves
                        // keep the current error state. An invalid text stays visible in the field
                        // and sets the error flag, but the last valid name remains what the caller
                        // holds.
                        shellScriptNameErrorState.value = !shellLauncherNameValidator.isValidName(newValue.text)
                        if (!shellScriptNameErrorState.value) {
                            onChange(newValue.text)
                        }
                    }
                    shellScriptNameState = newValue
                },
            )
        }
    }

}

/**
 * Logs an open-by-mouse counter first, then opens Settings with the shell scripts field
 * highlighted.
 */
private fun navigateToShellScriptGenerationOptions(statisticsManager: StatisticsManager, navigator: Navigator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }
    navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.ShellScripts))
}

@Composable
private fun LocationErrorLabel(locationError: ShellLaunchersDirectoryValidationResults.Error) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Overrides the ambient text style so TaggedText renders the whole message in the status red.
    CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(color = CrystalPalette.Statuses.red.current)
    ) {
        // The localized validation message is substituted into the template, and the [link] tags
        // mark the clickable "Configure…" part.
        TaggedText(
            i18n.tr(
                "{{validationError}}. [link]Configure…[/link]",
                "validationError" to locationError.verboseMessage.localize(i18n)
            ),
            modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
            onLinkClick = remember(statisticsManager, navigator) {
                { _ ->
                    navigateToShellScriptGenerationOptions(statisticsManager, navigator)
                }
            },
        )
    }
}

/**
 * Internal rather than private, so it can be used outside this file, unlike the other labels here.
 */
@Composable
internal fun ShellScriptsDisabledLabel() {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    TaggedText(
        i18n.tr("Shell scripts generation is disabled. [link]Configure…[/link]"),
        modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
        onLinkClick = remember(statisticsManager, navigator) {
            { _ ->
                navigateToShellScriptGenerationOptions(statisticsManager, navigator)
            }
        },
    )
}

@Composable
private fun Description(
    shellScriptsLocation: String,
    shellScriptNameErrorState: Boolean,
    locationErrorIsBlocking: Boolean,
    locationValidationResult: ShellLaunchersDirectoryValidationResults?
) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Memoized per path, so the breakable form is recomputed only when the location text changes.
    val breakableShellScriptsLocation = remember(shellScriptsLocation) { shellScriptsLocation.breakable() }
    // The hint expands in while the name is invalid and shrinks away once a valid name is typed.
    FastFadeInOut(
        shellScriptNameErrorState,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        Text(
            text = i18n.tr("Shell script name can contain only letters, digits, and hyphens"),
            style = MaterialTheme.typography.body2.copy(color = CrystalPalette.Statuses.red.current)
        )
    }
    // With a blocking error, the path takes the text field's disabled colour to match the disabled
    // input.
    Text(
        text = i18n.tr("Location {{path}}", "path" to breakableShellScriptsLocation),
        color = if (locationErrorIsBlocking) TextFieldDefaults.textFieldColors().textColor(false).value else CrystalPalette.General.secondaryText.current,
        style = MaterialTheme.typography.body2
    )
    // The link appears only for Valid, because an Error result already shows its own link in the
    // label.
    if (locationValidationResult == ShellLaunchersDirectoryValidationResults.Valid) {
        Link(
            modifier = Modifier.testTag("configureShellScriptsGenerationButton"),
            text = i18n.tr("Configure shell scripts generation…"),
            onClick = remember(statisticsManager, navigator) {
                {
                    navigateToShellScriptGenerationOptions(statisticsManager, navigator)
                }
            }
        )
    }
}
