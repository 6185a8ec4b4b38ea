/*
 * Renders a settings screen as a tab switch with an application settings list and, when the model
 * has about data, an about tab. Tab selection and the field to highlight live in MutableState
 * holders supplied by the caller, so writes made here reach the caller. AppSettingsList keeps the
 * expanded state of the tools and proxy sections, loads dev environment features when given a view
 * model, and hands everything to AppSettingsListContent inside a scrollable column.
 * AccountSeparator draws a separator inset by the default field paddings.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.animations.HighlightTarget
import org.jetbrains.crystal.animations.HighlightedElement
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun Settings(
    model: SettingsViewModel,
    selfUpdateModel: SelfUpdateViewModel,
    selectedTab: MutableState<SettingsTabs> = mutableStateOf(SettingsTabs.Settings),
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    navigateBackOnLogin: Boolean = false
) {
    val settings by model.state.collectAsState()
    val selfUpdates by selfUpdateModel.state.collectAsState()
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The highlight target is read only once, when this is first remembered; later changes to
    // highlightedField do not rebuild it.
    val highlightedFormFieldState by remember {
        mutableStateOf(HighlightedElement(highlightedField.value))
    }

    View(
        title = ViewTitle(settings.title),
        contentPadding = PaddingValues(0.unit)
    ) {
        // The item list is built from nullable entries and filtered, so with no about model only
        // the Settings tab exists. selectedTabIndex is the SettingsTabs ordinal, so list order
        // must match enum order. For example, picking index 1 stores SettingsTabs.entries[1] and
        // reports ABOUT; any index other than 0 is reported as ABOUT.
        TabSwitch(
            items = listOf(
                TabSwitchItemTitleImpl(i18n.tr("Settings"), contentPadding = PaddingValues()) {
                    // No dev environment view model is passed here, so the features list stays
                    // empty in this tab.
                    AppSettingsList(null, model, selfUpdateModel, highlightedField)
                },
                model.about?.let { about ->
                    TabSwitchItemTitleImpl(i18n.tr("About"), contentPadding = PaddingValues()) {
                        AboutApp(
                            model = about,
                            updates = selfUpdates,
                        )
                    }
                }
            ).filterNotNull(),
            selectedTabIndex = selectedTab.value.ordinal,
            onSelectionChanged = { index, eventGenerator ->
                selectedTab.value = SettingsTabs.entries[index]
                val tab = if (index == 0) FusEnums.UITab.SETTINGS else FusEnums.UITab.ABOUT
                model.onTabSwitch(tab, eventGenerator.toFusUIGenerator())
            },
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
        )
    }

    // Clears the highlight target when the screen leaves composition, so a later visit does not
    // highlight the same field again.
    DisposableEffect(Unit) {
        onDispose {
            highlightedField.value = null
        }
    }

    // Keyed on the flag, so the effect restarts when it changes. When the flag is true and an
    // accounts model exists, each emission of loggedInAutomatically navigates back. collectLatest
    // suspends until the effect is cancelled.
    LaunchedEffect(navigateBackOnLogin) {
        if (navigateBackOnLogin) {
            model.accounts?.loggedInAutomatically?.collectLatest {
                navigator.back()
            }
        }
    }
}

/**
 * The global expanded flags use rememberSaveable and survive state restoration. The local flags
 * use plain remember and start as true only when the highlight target is ShellScripts or Proxy, so
 * the highlighted section opens expanded.
 */
@Composable
fun AppSettingsList(
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit)
) {
    val scope = rememberCoroutineScope()
    val toolsExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val toolsExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
    val proxyExpandedGlobalState = rememberSaveable { mutableStateOf(false) }
    val proxyExpandedLocalState = remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }
    var features by remember { mutableStateOf(emptyList<DevEnvironmentFeature>()) }

    // Loads the dev environment features on every composition
    scope.launch {
        // With no view model nothing runs. A null result from getFeatures keeps the current list,
        // so only a non-null result replaces it.
        devEnvironmentViewModel?.let { vm ->
            vm.getFeatures()?.let {
                features = it
            }
        }
    }
    // All expanded-state holders are passed down as state objects, so the content can both read
    // and toggle them.
    ScrollableColumn(
        padding = scrollableColumnPadding,
    ) {
        AppSettingsListContent(
            model, selfUpdateModel, devEnvironmentViewModel,
            toolsExpandedGlobalState, toolsExpandedLocalState, proxyExpandedGlobalState, proxyExpandedLocalState
        )
    }
}

@Composable
@NonRestartableComposable
internal fun AccountSeparator() {
    // Start and end insets are resolved against the current layout direction, so in a
    // right-to-left layout they move to the matching sides.
    ViewSeparator(
        PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(LocalLayoutDirection.current),
            end = DefaultFieldPaddings.calculateEndPadding(LocalLayoutDirection.current)
        )
    )
}
