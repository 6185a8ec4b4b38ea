/*
 * Builds the Advanced settings section as a composable extension on a collapsible column, reading
 * every shown value from the view state and sending every edit to the view model. Most rows appear
 * only when their state value is non-null. The additional HTTP header row keeps its name and value
 * in local Compose state, and a launched effect fills the value from the stored Base64 text. The
 * SSH executable row builds an ordered option map and keeps its selection, its custom path and
 * that path's error and dirty flags in remembered state, which it hands to SshExecutableItems
 * together with setters.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlin.io.encoding.Base64
import org.tinylog.kotlin.Logger
import kotlin.io.encoding.ExperimentalEncodingApi

import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.testing.LocalTestingEnvironment

internal class AdvancedSectionCollapsibleContent(
    private val state: SettingsViewState.Advanced,
    private val i18n: I18n,
    private val model: SettingsViewModel.Advanced,
    private val remDevId: DevEnvironmentId?
) {

    /**
     * Opting in is required for the kotlin.io.encoding Base64 decoder used in the header effect
     * below.
     */
    @OptIn(ExperimentalEncodingApi::class)
    @Composable
    fun CollapsibleColumnScope.invoke() {

        // This row and the next two appear only when their state value is non-null, and each
        // toggle calls its model handler directly.
        state.showInstalledBuild?.let {
            BooleanPreference(
                text = i18n.tr("Display build numbers for installed tools"),
                onChange = remember(model) { model::onShowInstalledBuildChange },
                value = it
            )
        }

        state.allowPatches?.let {
            BooleanPreference(
                text = i18n.tr("Allow updating tools via patches"),
                onChange = remember(model) { model::onAllowPatchesChange },
                value = it
            )
        }

        state.submitExceptionsAutomatically?.let {
            BooleanPreference(
                text = i18n.tr("Submit exceptions automatically"),
                description = i18n.tr("Exception messages are not submitted"),
                onChange = remember(model) { model::onSubmitExceptionsAutomaticallyChange },
                value = it
            )
        }

        state.additionalHeaderName?.let {
            var additionalHeaderName by remember {
                mutableStateOf(TextFieldValue(text = it))
            }
            var additionalHeaderValue by remember {
                mutableStateOf<TextFieldValue?>(null)
            }
            // The header row computes its padding from the current layout direction, while the
            // fields further down compute theirs with LayoutDirection.Ltr.
            val layoutDirection = LocalLayoutDirection.current

            KeyWithSecretValue(
                label = i18n.tr("Additional HTTP header"),
                description = i18n.tr("Specify an additional header that will be added to every HTTP request made by the Toolbox App"),
                keyLabel = i18n.tr("Name"),
                valueLabel = i18n.tr("Value"),
                key = additionalHeaderName,
                value = additionalHeaderValue ?: TextFieldValue(""),
                isValueLoaded = additionalHeaderValue != null,
                onKeyInput = remember(model) {
                    { newKey: TextFieldValue ->
                        if (newKey.text != additionalHeaderName.text) {
                            // The model is called only when the text differs, because a
                            // TextFieldValue also changes on cursor or selection moves alone.
                            model.onAdditionalHeaderNameChange(newKey.text)
                        }
                        // The value is always stored so that cursor and selection survive
                        // recomposition even when the text did not change.
                        additionalHeaderName = newKey
                    }
                },
                onValueInput = remember(model) {
                    { newValue: TextFieldValue ->
                        if (newValue.text != additionalHeaderValue?.text) {
                            // The comparison is against the current value's text, so the first
                            // input after a null value reaches the model even if it is empty.
                            model.onAdditionalHeaderValueChange(newValue.text)
                        }
                        additionalHeaderValue = newValue
                    }
                },
                paddingValues = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                    top = 3.5.unit,
                    bottom = 3.5.unit,
                    end = DefaultFieldPaddings.calculateEndPadding(layoutDirection)
                )
            )

            val isTestingEnvironment = LocalTestingEnvironment.current
            // Reloads the shown header value whenever the stored one changes
            LaunchedEffect(state.additionalHeaderValue) {
                // In a testing environment the value is never filled, so it stays null and the row
                // reports it as not loaded.
                if (!isTestingEnvironment) {
                    // The shown value becomes null first, so when the stored value is null the
                    // field stays marked as not loaded.
                    additionalHeaderValue = null
                    val encodedValue = state.additionalHeaderValue
                    if (encodedValue != null) {
                        // Decoding the stored Base64 text turns, for example, "YWJj" into "abc";
                        // if decoding throws, a warning is logged and the field shows "Error" in
                        // place of the value.
                        additionalHeaderValue =
                            TextFieldValue(runCatching { Base64.decode(encodedValue).decodeToString() }
                                .getOrElse {
                                    Logger.warn(it) { "Cannot decode the additional header value" }
                                    "Error"
                                })
                    }
                }
            }
        }

        // This title row is always shown and sits between the header row and the graphics and
        // logging rows.
        Field {
            AdvancedContentTitle(i18n)
        }

        state.graphicsApi?.let {
            Field(
                input = {
                    GraphicsApiField(model, it)
                },
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = 0.75.unit,
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.unit
                ),
                label = { GraphicsApiTitle(i18n) }
            )
        }

        state.loggingLevel?.let {
            Field(
                input = {
                    LoggingLevelField(state, it, model) },
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = DefaultFieldPaddings.calculateTopPadding(),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.unit
                ),
                label = { LoggingLevelTitle(remDevId, i18n) }
            )
        }

        // Unlike the rows around it, the additional settings row has no null check and is always
        // shown.
        Field(
            input = {
                AdditionalSettingsContent(state, model)
            },
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = DefaultFieldPaddings.calculateTopPadding(),
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit
            ),
            label = { AdditionalSettingsTitle(i18n) }
        )

        state.sshExecutableLocations?.let { sshLocations ->
            val items = sshLocations.map { SshExecutableItem.Entry(it) }
            // Each key is "version (name)"; if two executables give the same key, associateBy
            // keeps only the last one.
            val entries: Map<String, SshExecutableItem> = items.associateBy { "${it.sshExecutable.version} (${it.sshExecutable.name})" }
            val options = buildMap<String, SshExecutableItem> {
                // "Default" is offered only when at least one detected executable exists, and
                // buildMap keeps insertion order, so it comes first.
                if (entries.isNotEmpty()) {
                    put("Default", SshExecutableItem.Default)
                }
                putAll(entries)
                // "Custom" is always added last, so with no detected executables it is the only
                // option.
                put("Custom", SshExecutableItem.Custom)
            }

            // remember has no keys here, so the path is read from state only on first composition
            // and later state changes do not reset it.
            var customSshPath by remember {
                mutableStateOf(
                    TextFieldValue(
                        text = state.userSelectedSshExecutable?.location ?: ""
                    )
                )
            }
            var sshPathIsError by remember {
                // a blank path is not flagged; otherwise the initial path is validated once
                mutableStateOf(
                    when {
                        // The model's return value is negated, so a path the model rejects with
                        // false starts with the error flag set.
                        customSshPath.text.isBlank() -> false
                        else -> !model.onCustomSshExecutablePathChange(customSshPath.text)
                    }
                )
            }
            // The path starts clean and only SshExecutableItems sets this flag through its
            // callback.
            var sshPathIsDirty by remember {
                mutableStateOf(false)
            }
            // Like the path, the selection is computed once and not recomputed when the state
            // changes.
            val selectedEntry = remember {
                mutableStateOf(
                    state.userSelectedSshExecutable?.let {
                        // A stored executable found among the detected ones is selected as that
                        // entry, one not found is treated as a custom path, and no stored
                        // executable selects Default.
                        if (sshLocations.contains(it)) SshExecutableItem.Entry(it) else SshExecutableItem.Custom
                    } ?: SshExecutableItem.Default
                )
            }

            // The remembered values are passed in together with their setters, so
            // SshExecutableItems changes them only through these lambdas.
            Field(
                input = {
                    SshExecutableItems(
                        options = options,
                        model = model,
                        selectedEntry = selectedEntry,
                        customSshPath = customSshPath,
                        onCustomSshPathChange = { customSshPath = it },
                        sshPathIsError = sshPathIsError,
                        onSshPathIsErrorChange = { sshPathIsError = it },
                        sshPathIsDirty = sshPathIsDirty,
                        onSshPathIsDirtyChange = { sshPathIsDirty = it }
                    )
                },
                paddings = PaddingValues(
                    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                    top = DefaultFieldPaddings.calculateTopPadding(),
                    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 1.unit
                ),
                label = { SshExecutableTitle(i18n) }
            )
        }
    }
}
