/*
 * Renders a collapsible settings section in which almost every row appears only when its field in
 * the Internal view state is non-null, so the state decides which options show. Each such row
 * shows its value from that state and sends edits back through a method reference on the Internal
 * view model. The frontend-process toggle is the one exception: it reads FrontendSettingsEntity
 * directly and writes through changeDatabase. After the toggles come link rows to internal
 * screens, which use the navigator from composition locals, and then rows gated on the statistics
 * flag.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.Text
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

/**
 * Apart from the frontend-process toggle, nothing here changes a shown value itself; edits go out
 * through the model's handlers, and the displayed values change only when the caller supplies a
 * new state.
 */
@Composable
fun InternalSection(state: SettingsViewState.Internal, model: SettingsViewModel.Internal) {
    // Read at the top of composition so the link rows near the end can use it;
    // LocalNavigator.current can only be read inside a composable.
    val navigator = LocalNavigator.current

    // The title and accessibleContent carry the same text, and the onExpand reference lets the
    // model react when the section is opened.
    CollapsibleSection(
        titleContent = { InternalSettingsIcon(); Text("Internal settings") },
        accessibleContent = "Internal settings",
        onExpand = model::onSectionExpand,
    ) {
        // A null pluginsSource hides the whole row; the non-null value goes to the select together
        // with the change handler.
        state.pluginsSource?.let {
            Field(
                label = { BasicText("Plugins source") },
            ) {
                PluginsSourceSelect(it, model::onPluginsSourceChange)
            }
        }
        // toolFeedSource is used only as a null check here; FeedSourceField receives the whole
        // model and state and reads what it needs from them.
        state.toolFeedSource?.let {
            Field(
                label = { BasicText("Tool feed source") },
            ) {
                FeedSourceField(model, state)
            }
        }

        // The description appears only when the flag is false: false shows "The Dynamic style is
        // now active", and true shows no description.
        state.useSymmetricalAnimatedBorderStyle?.let { value ->
            BooleanPreference(
                text = "Use the Symmetrical animated border style",
                description = if (value) null else "The Dynamic style is now active",
                value = value,
                onChange = model::onAnimatedBorderStyleChange,
            )
        }

        state.welcome?.let { value ->
            BooleanPreference(
                text = "Allow Welcome screen",
                description = "Adds an item to the installed tools menu to navigate to a future Welcome screen",
                value = value,
                onChange = model::onWelcomeChange,
            )
        }

        state.showHiddenTools?.let { value ->
            BooleanPreference(
                text = "Show hidden tools",
                description = "JetBrains Client, Toolbox App, etc.",
                value = value,
                onChange = model::onShowHiddenToolsChange,
            )
        }

        // The Dev Containers row below also reads state.gateway, so this flag decides whether that
        // row is enabled and whether its checkbox can show as on.
        state.gateway?.let { value ->
            BooleanPreference(
                text = "Enable Gateway integration",
                description = "Restart required",
                value = value,
                onChange = model::onGatewayIntegrationChange,
            )
        }

        // Only available while the Gateway integration is on
        state.enableDevcontainersIntegration?.let { value ->
            BooleanPreference(
                value = value && state.gateway == true,
                enabled = state.gateway == true,
                onChange = model::onDevcontainersIntegrationChange,
                label = { BasicText("Enable Dev Containers integration") },
                description = { BasicText("Requires Gateway integration") },
            )
        }

        state.browserIntegration?.let { value ->
            BooleanPreference(
                text = "Register Toolbox App in browsers",
                description = "Restart required",
                value = value,
                onChange = model::onBrowserIntegrationChange,
            )
        }

        // Uses the slot overload of BooleanPreference, which takes label and description
        // composables instead of plain strings.
        state.frameFreezeDetectEnabled?.let { value ->
            BooleanPreference(
                value = value,
                onChange = model::onFrameFreezeDetectChange,
                label = { BasicText("Detect UI frame freezes") },
                description = { BasicText("Reports frames that take too long to render") },
            )
        }

        // Wrapped in a Field without arguments, so the latency control gets the default field
        // layout.
        state.additionalLatency?.let { value ->
            Field {
                AdditionSystemLatency(
                    latency = value,
                    onAdditionalSystemLatencyChange = model::onAdditionalLatencyChange
                )
            }
        }

        state.showBandwidthUsage?.let { value ->
            BooleanPreference(
                text = "Show bandwidth usage",
                description = "Visible on every connected environment",
                value = value,
                onChange = model::onShowBandwidthUsageChange,
            )
        }

        state.logTransportMetrics?.let { value ->
            BooleanPreference(
                text = "Log metrics of Agent method calls",
                description = "Reconnection required",
                value = value,
                onChange = model::onLogTransportMetricsChange,
            )
        }

        state.advancedIDEDirectoryManagementEnabled?.let { value ->
            BooleanPreference(
                text = "Enable advanced IDE directory management",
                value = value,
                onChange = model::onAdvancedIDEDirectoryManagementChange,
            )
        }

        state.enableLicenseUI?.let { value ->
            BooleanPreference(
                text = "Enable license UI",
                value = value,
                onChange = model::onEnableLicenseUIChange,
            )
        }

        state.useModernClientConnectionFlow?.let { value ->
            BooleanPreference(
                text = "Use modern client connection flow",
                value = value,
                onChange = model::onUseModernClientConnectionFlowChange,
            )
        }

        state.enableJbidesRdIntegration?.let { value ->
            BooleanPreference(
                text = "Enable JBIDES integration in Remote Development",
                value = value,
                onChange = model::onEnableJbidesRdIntegration,
            )
        }

        state.detectToolsFreezes?.let { value ->
            BooleanPreference(
                text = "Detect Tools Freezes",
                value = value,
                onChange = model::onDetectToolsFreezesChange,
            )
        }

        // Read from FrontendSettingsEntity rather than from state, so this row has no null check
        // and is always shown. The companion setter is passed to changeDatabase, and the result
        // becomes the toggle's change handler.
        val allowFrontendProcess = FrontendSettingsEntity.allowFrontendProcess
        BooleanPreference(
            text = "Allow frontend process",
            value = allowFrontendProcess,
            onChange = changeDatabase(FrontendSettingsEntity.Companion::setAllowFrontendProcess),
        )

        // Shown only when a hotkey value exists; edits go to the model through onValueChange
        // rather than onChange.
        state.aiChatHotkey?.let { value ->
            HotkeyInput(
                value = value,
                onValueChange = model::onAiChatHotkeyChange,
                label = "Quick AI chat hotkey",
            )
        }

        // Needed because the start and end of DefaultFieldPaddings depend on layout direction; in
        // a right-to-left layout, start resolves to the right side. Only the top is replaced, with
        // 13.dp, and the other three sides keep the defaults.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
            description = { BasicText("Internal screens") },
        ) {
            // Receives the navigator read at the top, as the What's New link below does; the
            // exception link instead gets the model.
            KitchenSinkLink(navigator)
        }
        Field {
            WhatsNewLink(navigator)
        }
        Field {
            ThrowExceptionLink(model)
        }

        // The Boolean gates both statistics rows, and its value only chooses the description text,
        // e.g. false shows "Statistics Disabled".
        state.isStatisticsEnabled?.let {
            Field {
                // UnsentStatisticsLink(model) returns a value that is then called with this
                // Field's content scope; the submit link and the animation time field below follow
                // the same pattern.
                UnsentStatisticsLink(model)(this)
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
                ForceSubmitStatisticsLink(model)(this)
            }
        }
        // The non-null time is passed to MinimumAnimationTimeField together with the model, which
        // receives edits.
        state.newEnvironmentFormBusyExtensionTime?.let { value ->
            Field {
                MinimumAnimationTimeField(model, value)(this)
            }
        }
    }
}
