package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // The navigator is read once at the top of the section and later passed to the reset
    // launchers, which take it as a parameter.
    val navigator = LocalNavigator.current

    // Expanding or collapsing the section is reported to the view model through `onSectionExpand`.
    CollapsibleSection(
        leadingIcon = { InternalSettingsIcon() },
        headerText = "Internal settings",
        onToggle = model::onSectionExpand,
    ) {
        // Every optional state property follows one rule: null hides the control entirely, and a
        // non-null value renders it. The section's contents therefore depend on which properties
        // the view model fills in.
        state.pluginsSource?.let {
            Field(
                title = { BasicText("Plugins source") },
            ) {
                OAuthClientParamsDialogLauncher(
                    title = "Plugins Source",
                    state = state.pluginsSource,
                    onConfigChange = model::onPluginsSourceUpdate,
                    onParamChange = model::onPluginsSourcePublicParamUpdate,
                )
            }
        }
        state.toolFeedSource?.let {
            Field(
                title = { BasicText("Tool feed source") },
            ) {
                OAuthClientParamsDialogLauncher(
                    title = "Tool Feed Source",
                    state = state.toolFeedSource,
                    onConfigChange = model::onToolFeedSourceUpdate,
                    onParamChange = model::onToolFeedSourcePublicParamUpdate,
                )
            }
        }

        // When the flag is true the description is null, so the explanatory line appears only
        // while the Dynamic style is in effect.
        state.useSymmetricalAnimatedBorderStyle?.let { value ->
            BooleanPreference(
                text = "Use the Symmetrical animated border style",
                description = if (value) null else "The Dynamic style is now active",
                value = value,
                onChange = model::onSetUseSymmetricalAnimatedBorderStyle,
            )
        }

        state.welcome?.let { value ->
            BooleanPreference(
                text = "Allow Welcome screen",
                description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                value = value,
                onChange = model::onSetAllowWelcomeItem,
            )
        }

        state.showHiddenTools?.let { value ->
            BooleanPreference(
                text = "Show hidden tools",
                description = "JetBrains Client, Toolbox App, etc.",
                value = value,
                onChange = model::onSetShowHiddenTools,
            )
        }

        // A change here is stored right away, but the description says a restart is needed before
        // it takes effect. The Dev Containers toggle below also reads this value to decide whether
        // it is enabled.
        state.gateway?.let { value ->
            BooleanPreference(
                text = "Enable Gateway integration",
                description = "Restart required",
                value = value,
                onChange = model::onSetGatewayIntegration,
            )
        }

        // Only available while the Gateway integration is on
        state.enableDevcontainersIntegration?.let { value ->
            BooleanPreference(
                value = value && state.gateway == true,
                enabled = state.gateway == true,
                onChange = model::onSetEnableDevcontainersIntegration,
                text = { BasicText("Enable Dev Containers integration") },
                description = { BasicText("Requires Gateway integration") },
            )
        }

        state.browserIntegration?.let { value ->
            BooleanPreference(
                text = "Register Toolbox App in browsers",
                description = "Restart required",
                value = value,
                onChange = model::onSetBrowserIntegration,
            )
        }

        state.frameFreezeDetectEnabled?.let { value ->
            BooleanPreference(
                value = value,
                onChange = model::onFrameFreezeDetectEnabledChange,
                text = { BasicText("Detect UI frame freezes") },
                description = { BasicText("Reports frames that take too long to render") },
            )
        }

        // Latency is shown inside a plain `Field` with no title; any label comes from
        // `AdditionSystemLatency` itself.
        state.additionalLatency?.let { value ->
            Field {
                AdditionSystemLatency(
                    latency = value,
                    onAdditionalSystemLatencyChange = model::onAdditionalSystemLatencyChange
                )
            }
        }

        state.showBandwidthUsage?.let { value ->
            BooleanPreference(
                text = "Show bandwidth usage",
                description = "Visible on every connected environment",
                value = value,
                onChange = model::onSetShowBandwidthUsage,
            )
        }

        // Per the description, the new value applies only after reconnecting.
        state.logTransportMetrics?.let { value ->
            BooleanPreference(
                text = "Log metrics of Agent method calls",
                description = "Reconnection required",
                value = value,
                onChange = model::onSetLogTransportMetrics,
            )
        }

        state.advancedIDEDirectoryManagementEnabled?.let { value ->
            BooleanPreference(
                text = "Enable advanced IDE directory management",
                value = value,
                onChange = model::onSetAdvancedIDEDirectoryManagementEnabled,
            )
        }

        state.enableLicenseUI?.let { value ->
            BooleanPreference(
                text = "Enable license UI",
                value = value,
                onChange = model::onSetEnableLicenseUI,
            )
        }

        state.useModernClientConnectionFlow?.let { value ->
            BooleanPreference(
                text = "Use modern client connection flow",
                value = value,
                onChange = model::onSetUseModernClientConnectionFlow,
            )
        }

        state.enableJbidesRdIntegration?.let { value ->
            BooleanPreference(
                text = "Enable JBIDES integration in Remote Development",
                value = value,
                onChange = model::onSetJbidesIntegrationEnabled,
            )
        }

        state.detectToolsFreezes?.let { value ->
            BooleanPreference(
                text = "Detect Tools Freezes",
                value = value,
                onChange = model::onSetDetectToolsFreezes,
            )
        }

        // This toggle is never hidden and does not read from `state`. It reads
        // `FrontendSettingsEntity` directly and writes through `changeDatabase`, bypassing the
        // view model.
        val allowFrontendProcess = FrontendSettingsEntity.allowFrontendProcess
        BooleanPreference(
            text = "Allow frontend process",
            value = allowFrontendProcess,
            onChange = changeDatabase(FrontendSettingsEntity.Companion::setToDatabase),
        )

        state.aiChatHotkey?.let { value ->
            HotkeyInput(
                value = value,
                onValueChange = model::onAIChatHotkeyChange,
                title = "Quick AI chat hotkey",
            )
        }

        // `LocalLayoutDirection.current` can only be read in a composable scope. It is captured
        // here so the padding below can use it.
        val layoutDirection = LocalLayoutDirection.current
        // Only the top padding is changed, to 13.dp. Start and end come from the default paddings
        // resolved for the current layout direction, so they still swap sides in right-to-left
        // layouts.
        Field(
            fieldPadding = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
            description = { BasicText("Resets all settings to their default values") },
        ) {
            // Only this reset button gets the custom padding and the description; the launchers
            // that follow use the default `Field` layout.
            ResetSettingsLauncher(navigator)
        }
        Field {
            ResetCacheSettingsLauncher(navigator)
        }
        Field {
            SaveLogsLauncher(model)
        }

        Field { ActivityButtonsDialogLauncher() }
        Field { ActivityMonitoringDialogLauncher() }
        // Both statistics buttons share one null check, so they appear or disappear together. The
        // description shows the current enabled flag.
        state.isStatisticsEnabled?.let {
            Field {
                SwitchStatisticsButton(model)
            }
            Field(
                description = {
                    BasicText(
                        if (it) {
                            "Statistics Enabled"
                        } else {
                            "Statistics Disabled"
                        }
                    )
                }
            ) {
                CollectAndExportStatisticsButton(model)
            }
        }
        state.newEnvironmentFormBusyExtensionTime?.let { value ->
            Field {
                NewEnvironmentFormBusyExtensionTime(
                    value,
                    model::onNewEnvironmentFormBusyExtensionChange
                )
            }
        }
    }
}
