/*
 * Composes the app settings list as a scrolling column of sections, each reading its values
 * straight from the nullable SettingsViewModel and handing user actions back to it. Every click,
 * toggle or edit launches the matching model handler in a coroutine from a scope remembered inside
 * the column, rather than calling it directly. Expansion of the tools section is driven by two
 * flags, one saved across state restoration and one seeded from the field the caller wants
 * highlighted. Dev environment features are loaded in the background into remembered state.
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

// Rival version of AppSettingsList (Settings.kt), as it stood in Settings.kt: built on a settings model with
// members the real SettingsViewModel does not have (settingsSync, showInTray, usageReporting, helpOptions...).
// Settings.kt keeps the version that lists AppSettingsListContent; this copy stays on left-out.txt.

/**
 * Every model is nullable. Each section that depends on a null model renders nothing, and the only
 * output left is the Advanced settings link, whose click then does nothing.
 */
@Composable
fun AppSettingsList(
    devEnvironmentViewModel: DevEnvironmentViewModel?,
    model: SettingsViewModel?,
    selfUpdateModel: SelfUpdateViewModel?,
    highlightedField: MutableState<HighlightTarget?> = mutableStateOf(null),
    scrollableColumnPadding: PaddingValues = PaddingValues(horizontal = 1.unit, vertical = 2.5.unit)
) {
    // This outer scope serves only the features load. It belongs to this composable, so a load
    // still running is cancelled when the list leaves composition.
    val scope = rememberCoroutineScope()
    // The saveable flag keeps the user's expand choice across state restoration. The plain
    // remembered flag below starts true only when the caller opened the list to highlight the
    // shell scripts field, and it is not saved.
    var toolsExpandedGlobalState by rememberSaveable { mutableStateOf(false) }
    // remember has no key, so the seed is read only at first composition. With highlightedField
    // set to ShellScripts the tools section opens even though the saved flag is false, and later
    // changes to highlightedField do not reset it.
    var toolsExpandedLocalState by remember { mutableStateOf(highlightedField.value == FormFields.ShellScripts) }
    var proxyExpandedGlobalState by rememberSaveable { mutableStateOf(false) }
    // The proxy flags follow the same saved-plus-seeded split, seeded from the Proxy field.
    var proxyExpandedLocalState by remember { mutableStateOf(highlightedField.value == FormFields.Proxy) }
    // Features start as an empty list and are only ever replaced whole, never appended to.
    var features by remember { mutableStateOf(emptyList<DevEnvironmentFeature>()) }

    // Loads the dev environment features on every composition
    scope.launch {
        // The feature list is replaced only when getFeatures returns non-null. A null result keeps
        // the previous list, which starts empty.
        devEnvironmentViewModel?.let { vm ->
            vm.getFeatures()?.let {
                features = it
            }
        }
    }
    // By default the content is padded 1 unit horizontally and 2.5 units vertically.
    ScrollableColumn(
        contentPadding = scrollableColumnPadding,
    ) {
        VerticalZebra(itemGap = 1.5.unit) {
            // Click and change handlers launch in this scope, so work still running is cancelled
            // when the list leaves composition.
            val coroutineScope = rememberCoroutineScope()
            // This first section holds the settings sync policy, the sync locations with their
            // path field, the root tools folder and cache clearing. With a null model it stays
            // empty.
            Section {
                if (model != null) {
                    // The policy picker labels each policy by displayName. The selected index is
                    // ignored, and only the chosen policy is handed to
                    // onSettingsSyncPolicyChanged.
                    SettingField(actions = {
                        SingleSelect(
                            initiallySelectedIndex = model.settingsSync.manualLocationIsSelected,
                            items = model.settingsSync.policies,
                            onItemSelected = { _: Int, item: SEPolicy ->
                                coroutineScope.launch {
                                    model.onSettingsSyncPolicyChanged(item)
                                }
                            }

                        ) { value: SEPolicy ->
                            value.displayName
                        }
                    }) {
                        // The policy picker sits in the field's actions slot and the sync title in
                        // its body.
                        TextTitle(model.settingsSync.title)
                    }
                    SettingField(preferenceName = FormFields.Location) {
                        // The field is controlled: it always shows model.settingsSync.currentPath,
                        // so typed text appears only after the model updates that value. Its
                        // trailing slot holds the list of saved locations.
                        TextField(
                            trailingIcons = {
                                val clipboardManager = LocalClipboardManager.current

                                val clipboardTooltip = trl("Copy to clipboard")
                                val clipboardTooltipTr = LocalI18n.current.tr(clipboardTooltip)

                                val removeTooltip = trl("Remove from the list")
                                val removeTooltipTr = LocalI18n.current.tr(removeTooltip)

                                LazyColumn {
                                    // Rows are keyed by path so that removing one location keeps
                                    // the state of the other rows. Lazy lists require unique keys,
                                    // so two locations with the same path cannot be shown
                                    // together.
                                    items(model.settingsSync.locations, key = { it.path }) {
                                        // Each location row is a path, a copy button and a remove
                                        // button, followed by a divider.
                                        Column {
                                            Row(
                                                verticalAlignment = Alignment.CenterVertically,
                                                modifier = Modifier.padding(vertical = 5.dp)
                                            ) {
                                                Text(it.path, Modifier.fillMaxWidth(), style = MaterialTheme.typography.label)
                                                // The copy and remove buttons are each wrapped in a
                                                // box that sizes itself to the button.
                                                Box(
                                                    modifier = Modifier.wrapContentSize(Align.Center)
                                                ) {
                                                    // This copies the row's path to the system clipboard
                                                    // as plain text.
                                                    IconButton(
                                                        onClick = { clipboardManager.setText(AnnotatedString((it.path))) },
                                                    ) {
                                                        // Both tooltip strings are translated once per
                                                        // trailing-slot composition, outside the lazy list,
                                                        // and shared by every row.
                                                        Tooltip(clipboardTooltipTr) {
                                                            Icon(
                                                                "actions/copyToClipboard.svg",
                                                                "Copy to clipboard",
                                                                type = Icon.IconType.Action
                                                            )
                                                        }
                                                    }
                                                }
                                                // Removal passes the whole location item, not just
                                                // its path, to onLocationRemoved.
                                                Box(
                                                    modifier = Modifier.wrapContentSize(Align.Center)
                                                ) {
                                                    // Removal is delegated to the model. The row
                                                    // disappears only when the model's locations list
                                                    // changes.
                                                    IconButton(
                                                        onClick = { coroutineScope.launch { model.onLocationRemoved(it) } }
                                                    ) {
                                                        Tooltip(removeTooltipTr) {
                                                            Icon(
                                                                "actions/closeSmall.svg",
                                                                "close",
                                                                type = Icon.IconType.Action
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                            // The divider follows every row, the last one
                                            // included.
                                            Divider(orientation = Orientation.Horizontal)
                                        }
                                    }
                                }
                            },
                            value = model.settingsSync.currentPath,
                            onValueChange = {
                                coroutineScope.launch {
                                    // Each edit launches its own handler call with the field's
                                    // full new text, not only the typed difference.
                                    model.onSettingsSyncPathChanged(it)
                                }
                            }) {
                            // This field is titled with the manual location title, not the sync
                            // title above it.
                            TextTitle(model.settingsSync.manualLocationTitle)
                        }
                    }
                    // Once a root folder is set, the actions hold only the Browse button, which
                    // launches onBrowseLocalPathClick.
                    SettingField(actions = {
                        if (model.rootToolsFolderPath.isEmpty()) {
                            // This placeholder is shown only while no root tools folder is set,
                            // and it ignores typed input. The path is chosen through Browse.
                            TextField(value = "", onValueChange = {})
                        }
                        Button(onClick = { coroutineScope.launch { model.onBrowseLocalPathClick() } }) { Text("Browse") }
                    }) {
                        TextTitle(model.rootToolsFolderTitle)
                    }
                    // In the cache row, the root folder tip wraps the whole row, while the icon
                    // carries its own clear-cache tip.
                    SettingField {
                    Tooltip(model.rootToolsFolderTip) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "*clearing toolbox download cache",
                                    style = MaterialTheme.typography.caption
                                )
                                Box(
                                    modifier = Modifier.wrapContentSize(Align.Center)
                                ) {
                                    // Only the icon button clears the cache; the caption beside it
                                    // takes no clicks.
                                    IconButton(
                                        onClick = { coroutineScope.launch { model.clearCache() } },
                                    ) {
                                        Tooltip(model.clearCacheTip) {
                                            Icon(
                                                "actions/clear.svg",
                                                "Clear Cache",
                                                type = Icon.IconType.Action
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                }
            }

            // This second section holds the tray and usage reporting toggles, and both are left
            // out with a null model.
            Section(
                content = {
                    if (model != null) {
                        // The tray row puts its title before the checkbox and pads 10 dp on each
                        // side.
                        Setting(
                            model.showInTray.yAlign,
                            model.showInTray.xAlign,
                            false,
                            Modifier.padding(horizontal = 10.dp)
                        ) {
                            TextTitle(model.showInTray.title)
                            // The checkbox reflects model.showInTray.checked, so a click shows its
                            // new state only once the model reports it. The new value is passed to
                            // onShowInTrayChanged.
                            Checkbox(model.showInTray.checked) {
                                coroutineScope.launch {
                                    model.onShowInTrayChanged(it)
                                }
                            }
                        }
                        // Here the checkbox comes before its title, the reverse of the tray row.
                        // The title is followed by a link to model.usageReporting.moreInfoUrl.
                        SettingField(
                            preferenceName = FormFields.ReportUsage,
                            afterTitle = {
                                TextLink(trl("What info is collected?"), trl("What info is collected?"), model.usageReporting.moreInfoUrl)
                            }
                        ) {
                            Checkbox(model.usageReporting.checked) {
                                coroutineScope.launch {
                                    model.onUsageReportingChanged(it)
                                }
                            }
                            TextTitle(model.usageReporting.title)
                        }
                    }
                }
            )

            Section {
                // The accounts section is shown only when both model and accounts are non-null. If
                // an account was last active, it lists the accounts with an add-account footer.
                // Otherwise it offers only the two login buttons.
                model?.accounts?.let { accounts ->
                    if (accounts.lastActiveAccount != null) {
                        Items(items = accounts.accounts) {
                            // A row is marked active when its id equals accounts.activeAccountId.
                            // Choosing it launches onAccountSelected with that account, while
                            // logout goes straight to accounts.onLogoutClicked without a
                            // coroutine.
                            Account(
                                icon = it.icon,
                                name = it.name,
                                isActive = accounts.activeAccountId == it.id,
                                allowLogout = accounts.allowLogout,
                                isEnabled = it.isEnabled,
                                switchAction = {
                                    coroutineScope.launch {
                                        model.onAccountSelected(it)
                                    }
                                },
                                moreActions = it.moreActions,
                                onLogoutClicked = accounts::onLogoutClicked
                            )
                            // A separator follows every account row, including the last one,
                            // before the add-account footer.
                            AccountSeparator()
                        }
                        // The add-account field has an empty body. Its footer calls
                        // accounts.addAccount() whenever the footer composes.
                        SettingFieldWithFooter(
                            title = accounts.addAccountTitle,
                            footer =  {
                                accounts.addAccount()
                            }
                        ) {}
                    } else {
                        // The two login buttons share the certificate icon and differ in title,
                        // preference id and handler: the JBA SSO one launches onSSOLogin, the
                        // other launches onOpenIDLogin.
                        SettingField(
                            title = accounts.addAccountTitle
                        ) {
                            Box {
                                Button(
                                    preferenceId = accounts.jbaSsoPreferenceId,
                                    onClick = { coroutineScope.launch { accounts.onSSOLogin() } }) {
                                    // The icon is tinted with the surrounding content color,
                                    // matching the button's text.
                                    AutoHcIcon(
                                        "actions/importCertificate.svg",
                                        "import certificate",
                                        type = Icon.IconType.Action,
                                        tint = LocalContentColor.current
                                    )
                                    Text(accounts.jbaSsoTitle)
                                }
                            }
                            Box {
                                Button(
                                    preferenceId = accounts.ssoPreferenceId,
                                    onClick = { coroutineScope.launch { accounts.onOpenIDLogin() } }) {
                                    AutoHcIcon(
                                        "actions/importCertificate.svg",
                                        "import certificate",
                                        type = Icon.IconType.Action,
                                        tint = LocalContentColor.current
                                    )
                                    Text(accounts.ssoTitle)
                                }
                            }
                        }
                        // Without a last active account, a single separator closes the login
                        // buttons.
                        AccountSeparator()
                    }
                }
            }

            // This fourth section holds the Advanced settings link and the expandable tools
            // section.
            Section {
                Text(
                    "[Advanced settings]",
                    modifier = Modifier.padding(end = 10.dp)
                ) {
                    coroutineScope.launch { model?.onOpenAdvancedSettings() }
                }
                // The section is open if either flag is set. A toggle writes both flags, so
                // collapsing a section that was opened for a highlighted field closes it fully
                // instead of leaving the local flag set.
                ExpandableSection(
                    expanded = toolsExpandedGlobalState || toolsExpandedLocalState,
                    onExpandedChange = {
                        toolsExpandedGlobalState = it
                        toolsExpandedLocalState = it
                    },
                    preferenceName = FormFields.ShellScripts
                ) {
                    // The section can be expanded with a null model, and it then shows an empty
                    // inner section.
                    InnerSection {
                        if (model != null) {
                            // The button has zero padding and a settings icon with an empty
                            // description.
                            ActionButton(model.configureToolsSectionTitle, Icon("actions/settings.svg", ""), padding = PaddingValues()) {
                                coroutineScope.launch {
                                    model.onConfigureToolsClicked()
                                }
                            }
                        }
                    }
                }
            }

            Section {
                // Comparing with true hides the section when the model is null or showHelpOptions
                // is not true.
                if (model?.showHelpOptions == true) {
                    // The options list is fetched from the model each time this section composes.
                    // Titles come from each LocalizableString's toString, and an option's icon
                    // click launches onHelpActionSelected.
                    OptionsList(
                        model.getHelpOptionsList(),
                        icon = { Icon(it, "", type = Icon.IconType.General) { coroutineScope.launch { model.onHelpActionSelected(it) } } },
                        title = LocalizableString::toString,
                        style = { type ->
                            when (type) {
                                // Header entries get a disabled clickable, so they take no clicks.
                                // All other entries stay clickable.
                                MENU_ITEM_HEADER -> {
                                    // The header modifier pads like the others; only its clickable
                                    // is disabled.
                                    Modifier
                                        .padding(top = 0.dp, start = 0.dp)
                                        .clickable(false) {}
                                }

                                // Primary entries and every other type get the same modifier: zero
                                // top and start padding, and an enabled clickable with an empty
                                // handler.
                                MENU_ITEM_PRIMARY -> {
                                    Modifier
                                        .padding(top = 0.dp, start = 0.dp)
                                        .clickable {}
                                }

                                else -> {
                                    Modifier
                                        .padding(top = 0.dp, start = 0.dp)
                                        .clickable {}
                                }
                            }
                        }
                    )
                }
            }

            // The build date section is left out when the date is null or empty.
            if (model != null && !model.buildDate.isNullOrEmpty()) {
                // Unlike the sections above, this one passes border = false.
                Section(border = false) {
                    Text(model.buildDate)
                }
            }
        }
    }
}
