/*
 * Builds the "Appearance and Behavior" settings section as one collapsible form of language,
 * theme, background effects, startup, update, statistics, zoom and hotkey controls. Values are
 * read from the appearance, advanced and self-update view states. Each control sends changes back
 * through a handler on SettingsViewModel.Appearance, except update quality, which goes through
 * SelfUpdateViewModel. BackgroundEffectsField adds a rendering rule on top of the stored value,
 * and Theme.localize supplies the theme labels.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.BackgroundEffects
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.HotkeyInput
import com.jetbrains.toolbox.ui.views.ToolQualitySetting
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

/**
 * Renders the section from immutable view states. advancedSettingsState may be null, in which case
 * no graphics API is known and background effects are never forced off.
 */
@Composable
fun AppearanceBehaviorSection(
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    advancedSettingsState: SettingsViewState.Advanced?,
    selfUpdateState: SelfUpdateViewState,
    selfUpdateModel: SelfUpdateViewModel
) {
    val uriHandler = LocalUriHandler.current
    val i18n = LocalI18n.current


    // Fixed name substituted for every {{appName}} placeholder in the translated labels below.
    val prodName = "Toolbox App"

    // The same translated text serves as both the visible title and the accessible description.
    CollapsibleSection(
        titleContent = { Text(i18n.tr("Appearance and Behavior")) },
        accessibleContent = i18n.tr("Appearance and Behavior")
    ) {

        LanguageRegionSection(state, model)

        Field(
            description = {
                ThemePicker(
                    theme = state.theme,
                    themeSetter = model::onThemeChange,
                    themeName = { theme -> theme.localize(i18n) }
                )
            },
        ) {
            Text(
                i18n.tr(
                    "Configure how UI is rendered",
                    "appName" to prodName
                )
            )
        }


        // Wrapping the callback in remember(model) keeps one callback instance while the model
        // stays the same and recreates it when the model changes.
        BackgroundEffectsField(
            backgroundEffects = state.backgroundEffects,
            graphicsApi = advancedSettingsState?.graphicsApi,
            onBackgroundEffectsChange = remember(model) { model::onBackgroundEffectsChange }
        )


        BooleanPreference(
            i18n.tr(
                "Launch {{appName}} at system startup",
                "appName" to prodName
            ),
            value = state.autostart,
            onChange = model::onAutostartChange
        )

        // A null startMenuShortcut means the option does not apply, so the toggle is left out
        // entirely rather than shown as off.
        state.startMenuShortcut?.let {
            BooleanPreference(
                i18n.tr(
                    "Add {{appName}} to Start Menu",
                    "appName" to prodName
                ),
                value = it,
                onChange = model::onStartMenuShortcutChange
            )
        }


        // A locked setting still shows its current value but is disabled, so the user cannot
        // change it here.
        BooleanPreference(
            value = state.updateAppAutomatically.value,
            enabled = !state.updateAppAutomatically.isLocked,
            onChange = model::onUpdateAppAutomaticallyChange,
            label = {
                Text(
                    i18n.tr(
                        "Update {{appName}} automatically",
                        "appName" to prodName
                    )
                )
            })

        // The current option is matched by order rather than by identity. If no option in
        // updateToOptions shares the stored order, current is null.
        ToolQualitySetting(
            options = selfUpdateState.updateToOptions,
            current = selfUpdateState.updateToOptions.find { updateTo -> updateTo.order == state.updateQuality.order },
            setCurrent = remember(selfUpdateModel) { selfUpdateModel::changeUpdateTo }
        )

        // The label lambda's modifier is applied to the Column, so both the title and the
        // description below it act as the label.
        BooleanPreference(
            value = state.anonymousStatistics.value,
            enabled = !state.anonymousStatistics.isLocked,
            onChange = model::onAnonymousStatisticsChange,
            label = { labelModifier ->
                Column(labelModifier) {
                    Text(i18n.tr("Enable anonymous statistics"))
                    // The text is a translated sentence followed by an underlined, separately
                    // translated "Learn more" link.
                    Text(
                        buildAnnotatedString {
                            val learnMoreUrl = "https://docs.example/legal/privacy/statistics"

                            append(i18n.tr("Allows JetBrains to collect anonymous usage information for improving our product. "))

                            withLink(
                                LinkAnnotation.Url(
                                    url = learnMoreUrl,
                                    styles = TextLinkStyles(
                                        style = SpanStyle(
                                            textDecoration = TextDecoration.Underline
                                        )
                                    )
                                ) {
                                    // The link's listener opens the address itself through the
                                    // platform URI handler taken from the composition.
                                    uriHandler.openUri(learnMoreUrl)
                                }
                            ) { append(i18n.tr("Learn more")) }
                        }
                    )
                }
            }
        )

        // The chosen zoom scales the whole UI (the window's density is multiplied by it).
        Field { ZoomFieldSlot(i18n, state, model)(this) }

        // The shortcut input is shown only when the state carries a hotkey value.
        state.hotkey?.let { hotKey ->
            HotkeyInput(
                value = hotKey,
                onValueChange = model::onHotkeyValueChanged,
                label = i18n.tr("Global shortcut to open {{appName}}", "appName" to prodName),
            )
        }

        // Static keyboard hint with no bound state.
        Field {
            Text(
                i18n.tr(
                    "To apply changes in a toggle button, use the Tab key to navigate to it, and press Enter or the Space bar to activate it."
                )
            )
        }
    }

}

/**
 * Toggle for background gradients that combines the stored setting with the active graphics API.
 */
@Composable
private fun BackgroundEffectsField(
    backgroundEffects: BackgroundEffects,
    graphicsApi: GraphicsApi?,
    onBackgroundEffectsChange: (BackgroundEffects) -> Unit
) {
    val i18n = LocalI18n.current

    // Software rendering cannot draw the gradients, so the option is shown off and locked
    val forceDisablingBackgroundEffects = graphicsApi == GraphicsApi.Software

    BooleanPreference(
        label = { labelModifier -> Text(i18n.tr("Gradients on background"), modifier = labelModifier) },
        value = !forceDisablingBackgroundEffects && backgroundEffects.toBoolean(),
        enabled = !forceDisablingBackgroundEffects,
        onChange = remember(onBackgroundEffectsChange) {
            { checked: Boolean -> onBackgroundEffectsChange(BackgroundEffects.of(checked)) }
        }
    )
}

/**
 * Maps each theme to its translated display name, as used by ThemePicker. The when has no else
 * branch, so a new Theme value will not compile until a label is added here.
 */
fun Theme.localize(i18n: I18n): String = when (this) {
    Theme.System -> i18n.tr("System")
    Theme.Light -> i18n.tr("Light")
    Theme.Dark -> i18n.tr("Dark")
}
