/*
 * Builds the main window of the Toolbox App from Compose pieces: a provider dropdown, a footer of
 * warnings and progress messages, a tabbed body, and a main menu with account, update and app
 * items. Each composable reads StateFlows from view models or composition locals, such as the
 * account, notification, enterprise config and refresher managers, through collectAsState. Each
 * recomposition rebuilds its menu item lists from the current values. Main composes the optional
 * narrow header, then MainPageBodyWithTabs, which keeps a separate filter text for each tab and
 * sends the filter changes from MainTabs to the selected tab. Hotkeys are registered through
 * DisposableShortcutSubscription and HotkeyEffect, and the tab hotkey handlers log statistics
 * before they select a tab. The private helpers at the end are small state accessors and
 * statistics field builders.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ApplicationsRefreshStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.manager.SimpleNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CheckingForUpdatesMessage
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.components.DynamicErrorMessage
import com.jetbrains.toolbox.ui.components.DynamicWarningMessage
import com.jetbrains.toolbox.ui.components.EnterpriseDialogs
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.ServicesList
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.components.projects.ProjectsList
import com.jetbrains.toolbox.ui.components.tools.ToolsList
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ChangeTabToProjects
import com.jetbrains.toolbox.ui.navigation.ChangeTabToServices
import com.jetbrains.toolbox.ui.navigation.ChangeTabToTools
import com.jetbrains.toolbox.ui.navigation.CheckForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateToSettings
import com.jetbrains.toolbox.ui.navigation.QuitApp
import com.jetbrains.toolbox.ui.navigation.title
import com.jetbrains.toolbox.ui.navigation.UpdateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.ui.views.settings.components.MainTabs
import com.jetbrains.toolbox.viewmodel.MainTabsState
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import java.util.UUID
import kotlin.collections.mapOf
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.HotkeyTooltip
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import com.jetbrains.toolbox.ui.AppImages
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.LocalWindowDescriptor
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TabSwitchItemImpl
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.focusClearer
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.input.VK
import org.jetbrains.crystal.largeIconContainerSize
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

/**
 * Badge size for the Warning and Notification badges on the main menu anchor.
 */
val DefaultBadgeSize = 0.75.unit
/**
 * The Progress badge is a quarter unit larger than the other badges.
 */
private val ProgressBadgeSize = 1.unit

private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")

/**
 * The logo is tinted with the theme's primary text color, so it follows the theme instead of
 * keeping the image's own colors, and sits 1.5 units from the label.
 */
@Composable
internal fun AppLogoImage() {
    HorizontalZebra(1.5.unit, Modifier.padding(1.unit), Alignment.CenterVertically) {
        Image(AppImages.appLogoIcon,
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current))
        Text("Toolbox App")
    }
}

/**
 * Icon-plus-label row used for fixed entries such as Recents; the icon is aligned to the text
 * baseline rather than centered.
 */
@Composable
private fun ProvidersMenuItem(text: String, icon: ImageKey, modifier: Modifier = Modifier) {
    HorizontalZebra(1.unit, modifier) {
        // alignedByBaseline lets the icon join the baseline alignment that the Text opts into with
        // Modifier.alignByBaseline, so both share one baseline.
        alignedByBaseline {
            Icon(icon)
        }
        Text(text, Modifier.alignByBaseline())
    }
}

/**
 * The Recents entry reuses the "running" generic image as its icon, and its label comes from the
 * translation lookup.
 */
@Composable
fun RecentsMenuItem() {
    ProvidersMenuItem(LocalI18n.current.tr("Recents"), GenericImageKeys.running)
}

/**
 * Chooses between the provider's own image and a generated avatar, both at the same size, 2 units
 * by default.
 */
@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = 2.unit) {
    // If the provider has an icon, the let block returns Unit, which is not null, so the Avatar
    // branch is skipped; only a null icon falls through to the Avatar, which is seeded with the
    // provider id rather than its name.
    provider.icon?.let { icon ->
        Image(icon, null, Modifier.size(imageSize),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current))
    } ?: Avatar(provider.name, seed = provider.id.id, size = imageSize, shape = MaterialTheme.shapes.small)
}

/**
 * Renders the update icon tinted with the primary accent color.
 *
 * @param modifier the modifier
 */
@Composable
fun ProviderListItemUpdateIcon(
    modifier: Modifier = Modifier
) {
    // Null content description: the icon adds no text for accessibility, because the name beside
    // it already does.
    Icon(
        GenericImageKeys.update,
        null,
        modifier = modifier,
        tint = CrystalPalette.Blues.primaryAccent.current,
    )
}

/**
 * Renders list item with icon and text, plus an inline update icon when Provider has updates.
 *
 * @param provider the list provider state
 * @param updateNotificationType the style of update notification (inline icon, etc.)
 * @param modifier the modifier
 */
@Composable
fun ProvidersListItem(
    provider: ProviderSelectorViewState,
    updateNotificationType: ProviderUpdateNotification,
    modifier: Modifier = Modifier,
    forceUpdateNotification: Boolean = false
) {
    // forceUpdateNotification lets a caller show the update marker even when the provider reports
    // no update; for example, updateAvailable false and force true still gives hasUpdate true.
    val hasUpdate = provider.updateAvailable || forceUpdateNotification
    HorizontalZebra(1.unit, modifier) {
        alignedByBaseline {
            ProvidersListItemIcon(provider)
        }
        // Only the InlineIcon style draws the marker; any other notification style falls through
        // to plain text, even when an update exists.
        if (hasUpdate && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            // The text and icon are rendered as one TaggedText, so the icon flows inline after the
            // name; the icon lambda receives the modifier that TaggedText chooses for it.
            MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline()) {
                ProviderListItemUpdateIcon(it)
            }
        } else {
            Text(provider.name, Modifier.alignByBaseline())
        }
    }
}


// Wraps the provider list item in a menu item that shows the given hotkey.
@Composable
private fun ProvidersListItemWithHotkey(
  provider: ProviderSelectorViewState,
  notificationType: ProviderUpdateNotification,
  hotkey: Hotkey,
  modifier: Modifier = Modifier
) {
  // The hotkey label is drawn at the trailing end of the row; the provider item fills the
  // remaining width.
  MenuItemWithHotkey(hotkey) {
    ProvidersListItem(provider, notificationType, modifier)
  }
}


/**
 * Dropdown for switching between Recents and remote providers. Its items are rebuilt in this
 * order: Recents, separator, bundled providers with Alt+N hotkeys, external providers, then Manage
 * providers.
 */
@Composable
fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // This plain list is not remembered, so each recomposition rebuilds the items from the latest
    // provider list.
    val menuItems = mutableListOf<MenuItem>()

    // The open/closed state survives recomposition and is shared by the Menu and the SelectAnchor,
    // so the anchor reflects whether the menu is open.
    val selectorExpanded = remember {
        mutableStateOf(false)
    }

    // sortProviders splits the collected providers into allProviders, bundledProviders and
    // externalProviders, which drive the groups below.
    val providers = sortProviders(viewModel.state.collectAsState().value)

    // The current navigation screen decides which provider the anchor shows.
    val screen = navigator.current.collectAsState().value

    // Examples: on Recents the anchor shows no provider (null); on a RemoteScreen whose providerId
    // is no longer listed, the first provider is shown; with an empty provider list every branch
    // yields null.
    val selectedProvider = when (screen) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> {
            providers.allProviders.firstOrNull { it.id == screen.providerId } ?: providers.allProviders.firstOrNull()
        }
        else -> {
            // no provider is selected
            // use the first one in the list if we have a provider
            providers.allProviders.firstOrNull()
        }
    }

    // 18 is the Alt key code: Alt+1, Alt+2, ... select the bundled providers
    val bundledProviderHotkeys = List(providers.bundledProviders.size) { index ->
        Hotkey(18, VK(index + 1))
    }

    // Recents is always the first entry, and the click handler receives the id "recents" in place
    // of a provider id.
    menuItems.add(MenuItem(
        onClick = {
            providersSelectorHandleProvidersMenuClick(navigator, "recents")
        },
        accessibleContent = i18n.tr("Recents"),
        content = {
            RecentsMenuItem()
        })
    )

    // This separator after Recents is always added, even when there are no providers.
    menuItems.add(MenuSeparator())

    // Hotkeys are matched to providers by index; both lists come from bundledProviders, so their
    // sizes match. The first bundled provider gets VK(1), the second VK(2), and so on.
    providers.bundledProviders.forEachIndexed { index, provider ->
        menuItems.add(MenuItem(
            onClick = { providersSelectorHandleProvidersMenuClick(navigator, provider.id.id) },
            accessibleContent = provider.name,
            content = { ProvidersListItemWithHotkey(
                    provider = provider,
                    notificationType = ProviderUpdateNotification.InlineIcon,
                    hotkey = bundledProviderHotkeys[index]
            ) })
        )
    }

    // External providers get their own separated group, with no hotkeys, and only when at least
    // one exists.
    if (providers.externalProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        providers.externalProviders.forEach { provider ->
            menuItems.add(
                MenuItem(
                    onClick = { providersSelectorHandleProvidersMenuClick(navigator, provider.id.id) },
                    accessibleContent = provider.name,
                    content = { ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon) }
                )
            )
        }
    }

    // With no providers at all, the menu is just Recents, one separator and Manage providers,
    // because this extra separator is skipped.
    if (providers.allProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
    }

    // A single provider with an update marks both the Manage providers entry and the anchor.
    val hasProvidersUpdates = providers.allProviders.any { it.updateAvailable }

    val manageProviders = i18n.tr("Manage providers\u2026")

    // Manage providers always navigates to the GatewayPlugins screen, whatever the selection is.
    menuItems.add(
        MenuItem(
            onClick = { navigator.navigate(Screen.GatewayPlugins) },
            accessibleContent = manageProviders,
            content = {
                if (hasProvidersUpdates) {
                    MenuItemTextWithIcon(manageProviders,
                        icon = { ProviderListItemUpdateIcon(it) }
                    )
                } else {
                    Text(manageProviders)
                }
            }
        )
    )

    // The menu gets the fresh item list and the remembered expanded state; its trailing lambda
    // supplies the anchor.
    Menu(
        menuItems,
        expandedState = selectorExpanded
    ) {
        SelectAnchor(expanded = selectorExpanded.value) {
            // The anchor shows the selected provider, or null on Recents, and the update flag for
            // all providers.
            ProvidersSelectorAnchor(selectedProvider, hasProvidersUpdates)
        }
    }

    // The bundled provider list is passed as the first argument, and the block registers the Alt+N
    // hotkeys against it through providersSelectorShortcuts, using the same hotkey list as the
    // menu labels.
    DisposableShortcutSubscription(
        providers.bundledProviders, block = {
            providersSelectorShortcuts(providers, bundledProviderHotkeys, navigator)
        }
    )
}


// Footer of the main view: session and authorization token expiry warnings,
// the update check status and the CWM notifications.
@Composable
fun MainFooter(
    modifier: Modifier = Modifier,
    notificationModifier: Modifier = Modifier,
    ) {
    // Every manager comes from a composition local, so the footer reads whatever instances the
    // enclosing CompositionLocalProvider supplies.
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val accountJbaProvider = accountManager.jba
    val accountEnterpriseProvider = accountManager.enterprise
    val activeJbaAccountDelegate = accountJbaProvider.activeAccount.collectAsState()
    val activeEnterpriseAccountDelegate = accountEnterpriseProvider.activeAccount.collectAsState()
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseConfigDelegate = enterpriseConfigManager.config.collectAsState()

    // Inside with, this is the expired flag; with no active account, the null-safe call gives null
    // and the elvis gives false, so the warning stays hidden.
    with(activeJbaAccountDelegate.value?.expired ?: false) {
        DynamicWarningMessage(
            visible = this,
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit),
        ) {
            // The [url] tag makes "log in" a link; clicking it logs a mouse-generated login event
            // and then opens the URI that initiateLogin returns, in that order.
            TaggedText(
                text = i18n.tr("Your session has expired. Please [url]log in[/url] again."),
                onLinkClick = remember(statisticsManager, uriHandler, accountJbaProvider) {
                    { _: String ->
                        statisticsManager.logger.log(
                            Fus.Counters.UI.jetBrainsAccount,
                            FusEnums.UIAction.LOGIN,
                            FusEnums.UIGenerator.MOUSE
                        )
                        uriHandler.openUri(accountJbaProvider.initiateLogin())
                    }
                },
            )
        }
    }
    // Visibility trace: no enterprise account gives this?.expired as null, and null != false is
    // true; an expired account gives true; a valid account gives false. The warning shows only if
    // that is true and the config uses overridden auth.
    with(activeEnterpriseAccountDelegate.value) {
        // Shown when there is no valid enterprise account and the company-provided auth is in use
        DynamicWarningMessage(
            visible = (this?.expired != false) && enterpriseConfigDelegate.value.isOverriddenAuth(),
            modifier = Modifier
                .padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
                .testTag("overriddenAuthNotification"),
        ) {
            // The trailing action lambda is empty, so the message shows text with no buttons.
            MessageTextAndActions(
                message = i18n.tr("The authorization token provided by your company has expired. Please contact your administrator to resolve the issue. Until then, the Toolbox App will be unable to fetch new updates for you."),
            ) {
            }
        }
    }

    // Refresh status from the applications refresher decides whether the top slot shows the update
    // check or the self-update warning.
    val refreshStatusDelegate = LocalApplicationsRefresher.current.status.collectAsState()
    // Every message island inside this column gets the notification background color through
    // LocalIslandColor.
    CompositionLocalProvider(LocalIslandColor provides CrystalPalette.General.notificationBackground) {
        // animateContentSize with fastTween animates the column's height as messages appear and
        // disappear.
        Column(
            modifier = modifier.animateContentSize(fastTween()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            with(refreshStatusDelegate.value) {
                when {
                    // A refresh triggered by the window being shown does not show the checking
                    // message; user-requested and other refreshes do. The two messages never show
                    // together, because they share this when.
                    this is ApplicationsRefreshStatus.Refreshing && reason != ModelUpdateReason.WINDOW_SHOWN -> {
                        CheckingForUpdatesMessage(modifier = notificationModifier)
                    }
                    else -> SelfUpdateWarningNotification(notificationModifier = notificationModifier)
                }
            }
            // Progress messages are listed under the update slot, one for each active
            // notification.
            CWMNotificationsList(notificationModifier = notificationModifier)
        }
    }
}


@Composable
private fun ColumnScope.SelfUpdateWarningNotification(
    notificationModifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    // The cast to NotificationManagerImpl reaches the warning flow; if the local provides another
    // implementation, it throws a ClassCastException.
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    val notificationState = notificationManager.warning.collectAsState()

    // Holds the last non-null warning, shown as the message content.
    val notificationItem = remember { mutableStateOf(notificationState.value) }

    // The effect runs again whenever the warning value changes, and copies only non-null values.
    // After the warning clears and visibility turns false, the message still has its last content
    // to render.
    LaunchedEffect(notificationState.value) {
        if (notificationState.value != null) {
            // The !! is preceded by the non-null check on the line above.
            notificationItem.value = notificationState.value!!
        }
    }

    // Visibility follows the live warning, while the content follows the remembered copy in
    // notificationItem.
    DynamicErrorMessage(
        notificationState.value != null,
        notificationModifier,
    ) {
        // notificationItem is null only if no warning was present when it was first remembered and
        // none has arrived since; then the body is empty.
        notificationItem.value?.also {
            VerticalZebra(1.unit) {
                SelfUpdateWarningNotificationZebraContent(notification = it, i18n = i18n)
            }
        }
    }
}

@Composable
private fun ColumnScope.CWMNotificationsList(
    notificationModifier: Modifier = Modifier
) {
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    // Each list entry pairs a UUID with its notification; only the notification is used here.
    val notificationList = notificationManager.clientProgressList.collectAsState()
    notificationList.value.forEach { (_, cwmNotification) ->
        val progressItem = cwmNotification.progressFlow.collectAsState(null)
        // Notifications whose progress flow has not yet emitted (its initial value is null) are
        // skipped; return@forEach moves on to the next entry.
        if (progressItem.value == null) return@forEach
        // The notification's own onCancel callback goes to the message, so cancelling is handled
        // by the notification that owns it.
        CwmProgressMessage(progressItem.value!!, notificationModifier, cwmNotification.onCancel)
    }
}


@Composable
fun MainPageBodyWithTabs(
    updatesCount: Int,
    mainTabsViewModel: MainTabsViewModel,
    projectListViewModel: ProjectListViewModel,
    toolsBody: @Composable (
        filter: TextFieldValue,
        toolsListScrollState: ScrollState,
        onEsc: () -> Unit,
    ) -> Unit,
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // The by delegate makes each read of tabsState go through the collected state, so tab changes
    // recompose this function.
    val tabsState by mainTabsViewModel.state.collectAsState()

    // The subscription is keyed on the tab count. Each hotkey logs a HOTKEY statistics event for
    // its tab before it selects that tab.
    DisposableShortcutSubscription(tabsState.tabs.size) {
        addShortcut(ChangeTabToTools) {
            statisticsManager.onMainTabSelected(UIGenerator.HOTKEY, Tab.Tools)
            mainTabsViewModel.selectTab(Tab.Tools)
        }

        addShortcut(ChangeTabToProjects) {
            statisticsManager.onMainTabSelected(UIGenerator.HOTKEY, Tab.Projects)
            mainTabsViewModel.selectTab(Tab.Projects)
        }

        addShortcut(ChangeTabToServices) {
            statisticsManager.onMainTabSelected(UIGenerator.HOTKEY, Tab.Services)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }

    // Each tab keeps its own filter, held with rememberSaveable; typing in one tab never changes
    // another, and switching tabs restores that tab's earlier text.
    var tool by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var project by rememberSaveable { mutableStateOf(TextFieldValue("")) }
    var service by rememberSaveable { mutableStateOf(TextFieldValue("")) }

    // The scroll state is held here, above the tab content, so the tools list keeps its position
    // when the Tools tab leaves and re-enters composition.
    val toolsListScrollState = rememberScrollState()

    // It is remembered once with no keys. That works because tool is delegated to a MutableState:
    // the lambda reads and writes the state itself, not a snapshot of its value.
    val emptyToolFilter = remember {
        {
            // The state is written only when there is text to clear, so an already empty filter
            // causes no state write.
            if (tool.text.isNotEmpty()) {
                tool = TextFieldValue(text = "")
            }
        }
    }
    // The filter shown in the MainTabs slot is always the selected tab's own filter.
    val currentTabFilter = when (tabsState.selectedTab) {
        Tab.Tools -> tool
        Tab.Projects -> project
        Tab.Services -> service
    }
    // Items are built in tabsState.tabs order, so an index from MainTabs maps straight back into
    // tabsState.tabs.
    val tabItems = tabsState.tabs.map { tab ->
        when (tab) {
            Tab.Tools -> {
                // Badge example: updatesCount 3 shows "3"; 0 shows no badge at all, rather than
                // "0".
                TabSwitchItemTitleImpl(
                    title = Tab.Tools.title,
                    badge = if (updatesCount > 0) updatesCount.toString() else null,
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to tools"), ChangeTabToTools)
                    },
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    toolsBody(tool, toolsListScrollState, emptyToolFilter)
                }
            }

            Tab.Projects -> {
                // The Projects tab renders its title with BasicText, using the text style that
                // TabSwitchItemImpl passes in, instead of the title-based item.
                TabSwitchItemImpl(
                    tabContent = { BasicText(Tab.Projects.title, style = it) },
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to projects"), ChangeTabToProjects)
                    },
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    // The list receives only the filter text, not the full TextFieldValue with its
                    // selection.
                    ProjectsList(
                        projectsViewModel = projectListViewModel,
                        filter = project.text,
                        onProjectLaunched = {
                            if (project.text.isNotEmpty()) {
                                // Launching a project clears the project filter. A request to
                                // switch to tools selects the Tools tab directly, without a
                                // statistics event.
                                project = TextFieldValue(text = "")
                            }
                        },
                        onSwitchToToolsListRequest = { mainTabsViewModel.selectTab(Tab.Tools) }
                    )
                }
            }

            Tab.Services -> {
                TabSwitchItemTitleImpl(
                    title = Tab.Services.title,
                    tooltip = {
                        HotkeyTooltip(i18n.tr("Switch to services"), ChangeTabToServices)
                    },
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp)
                ) {
                    // The services list also receives only the text of its own filter.
                    ServicesList(
                        filter = service.text,
                    )
                }
            }
        }
    }

    // MainTabs gets the tabs in the same order as selectedTabIndex refers to, and the selected
    // tab's filter for its slot.
    MainTabs(
        tabs = tabItems,
        selectedTab = tabsState.selectedTab,
        selectedTabIndex = tabsState.selectedTabIndex,
        tabControllableSlot = currentTabFilter,
        onTabSelected = { index, uiGenerator ->
            statisticsManager.onMainTabSelected(uiGenerator, tabsState.tabs[index])
            mainTabsViewModel.selectTab(tabsState.tabs[index])
        },
        onTabFilterChanged = {
            when (tabsState.selectedTab) {
                // An edit is routed to whichever tab is selected at the moment of the edit.
                Tab.Tools -> tool = it
                Tab.Projects -> project = it
                Tab.Services -> service = it
            }
        },
        modifier = Modifier.padding(start = 1.unit, end = 1.unit, bottom = 1.unit)
    )
}


// Builds the main page: the optional narrow header, the spacer, the tabbed page body and the dialogs.
@Composable
fun Main(
    isWide: Boolean,
    mainTabsViewModel: MainTabsViewModel,
    toolsListViewModel: ToolsListViewModel,
    projectListViewModel: ProjectListViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    selfUpdates: SelfUpdateViewModel,
    toolboxVersionUpdateDialogViewModel: ToolboxVersionUpdateDialogViewModel,
    licenseLimitDialogViewModel: EnterpriseLicenseLimitDialogViewModel
) {
    // focusClearer on the outer column is given the whole page, including the header and tabs.
    Column(modifier = Modifier.focusClearer()) {
        ViewTopSpacer()
        // Narrow layouts get the header with the provider selector and self-update controls, then
        // vertical padding; wide layouts skip both.
        if (!isWide) {
            NarrowMainHeader(selfUpdates, providerSelectorViewModel)
            Spacer(Modifier.height(APP_VERTICAL_PADDING))
        }
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // The update count of the installed tools feeds the Tools tab badge.
            val updates = toolsListViewModel.installed.collectAsState().value.updatesCount
            MainPageBodyWithTabs(
                updatesCount = updates,
                mainTabsViewModel = mainTabsViewModel,
                projectListViewModel = projectListViewModel,
                toolsBody = { toolFilter, toolsListScrollState, emptyToolFilter ->
                    // The same callback serves both filter-clearing slots of the list.
                    ToolsList(
                        toolsListViewModel = toolsListViewModel,
                        filter = toolFilter.text,
                        scrollState = toolsListScrollState,
                        onToolLaunched = emptyToolFilter,
                        onToolInstalling = emptyToolFilter
                    )
                }
            )

            // The enterprise dialogs are composed after the body, inside the same Box, each with
            // its own view model.
            EnterpriseDialogs(
                toolboxVersionUpdateDialogViewModel,
                licenseLimitDialogViewModel
            )
        }
    }
}


// Dropdown entry that shows one account: its avatar, then its name above its email.
@Composable
private fun AccountDropdownItem(
  account: JetBrainsAccount
) {
  // The name falls back to the email when fullName is empty; for example, an account with fullName
  // "" shows its email on both lines.
  val displayName = account.fullName.takeIf { it.isNotEmpty() } ?: account.email
  // The item is 4 units tall; the two text rows beside the avatar each take half of that.
  val itemHeight = 4.getUnit()

  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top
  ) {
    // The avatar is seeded with the email, while its name is the display name.
    Avatar(
      name = displayName,
      seed = account.email,
      size = itemHeight
    )
    Spacer(modifier = Modifier.width(1.5.getUnit()))
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      // The name row is top-aligned in its half, and the email row below is bottom-aligned, so the
      // two lines sit at the outer edges of the avatar's height. Both are single lines ending in
      // an ellipsis.
      Row(
        Modifier.height(itemHeight / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
      ) {
        Text(
          text = displayName,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
      Row(
        Modifier.height(itemHeight / 2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
      ) {
        SecondaryText(
          text = account.email,
          style = MaterialTheme.typography.body3,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1
        )
      }
    }
  }
}


// Main menu: account, self-update, settings, about, FAQ and quit items,
// plus the restart-to-update dialog and the update hotkey.
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
  val accountManager = LocalAccountManager.current
  val jba = accountManager.jba
  val navigator = LocalNavigator.current
  val applicationsRefresher = LocalApplicationsRefresher.current
  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val window = LocalWindowDescriptor.current
  val i18n = LocalI18n.current
  val exitTrigger = LocalExitTrigger.current
  // This coroutine scope runs the suspending refresh request from the Check for updates item.
  val scope = rememberCoroutineScope()
  val selfUpdates = selfUpdateViewModel.state.collectAsState()
  // The anchor tooltip starts enabled; onOpen and onClose below hide it while the menu is open.
  val displayTooltip = remember { mutableStateOf(true) }
  val restartToUpdateDialogVisible = remember { mutableStateOf(false) }
  // applyUpdate is remembered per view model and shared by the update menu item and the update
  // hotkey. update(false) attempts the update, and only a HasBlockers result opens the restart
  // dialog; any other result sets it to false.
  val applyUpdate = remember(selfUpdateViewModel) {
    {
      val result = selfUpdateViewModel.update(false)
      restartToUpdateDialogVisible.value = result == SelfUpdateViewModel.UpdateResult.HasBlockers
    }
  }
  val activeJbaAccountDelegate = jba.activeAccount.collectAsState()
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val isEnterpriseAuth = enterpriseConfigManager.isConnected.collectAsState()
  // When connected to an enterprise config, the menu shows no account section at all.
  val accountMenuItems = if (isEnterpriseAuth.value) {
    emptyList()
  } else {
    val account = activeJbaAccountDelegate.value
    // With no account, the item logs a login event, opens the browser login and navigates to
    // settings with the Account field highlighted. With an account, the item logs a settings event
    // and navigates to the same place.
    listOf(
        if (account == null) {
          val onClick = remember(statisticsManager, uriHandler, jba, navigator) {
            {
              statisticsManager.logger.log(
                  Fus.Counters.UI.jetBrainsAccount,
                  FusEnums.UIAction.LOGIN,
                  FusEnums.UIGenerator.MOUSE,
              )
              uriHandler.openUri(jba.initiateLogin())
              navigator.navigate(
                  Screen.Settings(
                      initialHighlightedField = FormFields.Account,
                  ),
              )
            }
          }
          MenuItem(
              onClick = onClick,
              accessibleContent = i18n.tr("Log in to Toolbox App using your default browser"),
              content = {
                Row {
                  Text(i18n.tr("Log in"))
                  Spacer(Modifier.width(0.25.unit))
                  Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                }
              },
          )
        } else {
          val onClick = remember(statisticsManager, navigator) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator = FusEnums.UIGenerator.MOUSE
              }
              navigator.navigate(
                  Screen.Settings(
                      initialHighlightedField = FormFields.Account,
                  ),
              )
            }
          }
          // The accessible name uses the same fallback as the dropdown item: fullName, or the
          // email when it is empty.
          val accessibleName = account.fullName.ifEmpty { account.email }
          MenuItem(
              onClick = onClick,
              accessibleContent = i18n.tr(
                  "{{fullName}}: you are currently logged in",
                  "fullName" to accessibleName,
              ),
              content = { AccountDropdownItem(account) },
          )
        },
        MenuSeparator(),
    )
  }
  val selfUpdatesState = selfUpdates.value
  // The update section, an item followed by a separator, exists only while an update is available.
  val selfUpdatesMenuItems = if (selfUpdatesState.updateAvailable) {
    // The visible tooltip uses the raw version string, while the accessible text uses
    // accessibleVersion for screen readers.
    val updateMenuItemTooltipText = if (selfUpdatesState.updateDownloaded) {
      i18n.tr("Install Toolbox App version {{version}}", "version" to selfUpdatesState.version)
    } else {
      i18n.tr("Download Toolbox App version {{version}}", "version" to selfUpdatesState.version)
    }
    val updateMenuItemAccessibleText = if (selfUpdatesState.updateDownloaded) {
      i18n.tr("Install Toolbox App version {{version}}",
          "version" to selfUpdatesState.version.accessibleVersion())
    } else {
      i18n.tr("Download Toolbox App version {{version}}",
          "version" to selfUpdatesState.version.accessibleVersion())
    }
    // The label is chosen in priority order: downloaded, running with progress, running without
    // progress, idle.
    val updateMenuItemText: String = if (selfUpdatesState.updateDownloaded) {
      i18n.tr("Restart Toolbox App to complete update")
    } else if (selfUpdatesState.updateRunning && selfUpdatesState.downloadingProgress != null) {
      // The progress is a fraction turned into a whole percentage; toInt truncates, so 0.437 gives
      // 43, and a missing value counts as 0.
      val progress = selfUpdatesState.downloadingProgress?.collectAsState()?.value ?: 0f
      val progressInPercents = (progress * 100).toInt()
      i18n.tr(
          "Downloading update for Toolbox App… ({{progressInPercents}}%)",
          "progressInPercents" to progressInPercents.toString(),
      )
    } else if (selfUpdatesState.updateRunning) {
      i18n.tr("Updating…")
    } else {
      i18n.tr("Download update for Toolbox App")
    }
    // The item is disabled while the update runs, so applyUpdate cannot be triggered twice from
    // the menu.
    listOf(MenuItem(
        // Disabled while an update is running
        enabled = !selfUpdatesState.updateRunning,
        onClick = applyUpdate,
        tooltip = updateMenuItemTooltipText,
        accessibleContent = updateMenuItemAccessibleText,
        content = {
          Row(Modifier.testTag("updateMenuItem")) {
            // The leading visual comes from updateMenuItemContent and is drawn from the latest
            // collected state.
            alignedByBaseline {
              updateMenuItemContent(selfUpdates.value)
            }
            Spacer(Modifier.width(1.unit))
            // While running, the label is shown without a hotkey, matching the HotkeyEffect at the
            // end, which is active only when no update is running.
            if (selfUpdates.value.updateRunning) {
              Text(
                  text = updateMenuItemText,
                  modifier = Modifier.alignByBaseline(),
              )
            } else {
              MenuItemWithHotkey(
                  text = updateMenuItemText,
                  hotkey = UpdateToolbox,
                  modifier = Modifier.alignByBaseline(),
              )
            }
          }
        },
    ),
        MenuSeparator(),
    )
  } else {
    emptyList()
  }
  val enterpriseAuth = LocalAccountManager.current.enterprise
  val activeEnterpriseAccountDelegate = enterpriseAuth.activeAccount.collectAsState()
  val enterpriseAuthManager = LocalEnterpriseConfigManager.current
  val enterpriseConfigDelegate = enterpriseAuthManager.config.collectAsState()
  // This is the same condition as the footer warning: no enterprise account or an expired one,
  // together with overridden auth in the config.
  val overriddenAuthNotification = with(activeEnterpriseAccountDelegate.value) {
    (this == null || this.expired) && enterpriseConfigDelegate.value.isOverriddenAuth()
  }
  // The warning item has no onClick and a null accessibleContent; it only shows the message,
  // followed by a separator.
  val overriddenAuthNotificationMenuItem = if (overriddenAuthNotification) {
    listOf(
        MenuItem(
            content = {
              HorizontalZebra(
                  spacing = 1.unit,
              ) {
                overriddenAuthTokenMessage(i18n)
              }
            },
            accessibleContent = null,
            testTag = "mainMenuOverriddenAuthNotification",
        ),
        MenuSeparator(),
    )
  } else {
    emptyList()
  }
  // The final order is: auth warning, account, update, Check for updates, Settings, About, FAQ,
  // separator, Quit. Each empty section adds nothing, because the lists are concatenated.
  val menuItems = overriddenAuthNotificationMenuItem +
      accountMenuItems +
      selfUpdatesMenuItems +
      MenuItem(
          onClick = remember(scope, applicationsRefresher) {
            { scope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) } }
          },
          accessibleContent = i18n.tr("Check for updates"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Check for updates"),
                hotkey = CheckForUpdates,
            )
          },
      ) +
      MenuItem(
          onClick = remember(statisticsManager, navigator) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator = FusEnums.UIGenerator.MOUSE
              }
              // Settings opens on its default tab, unlike the account items, which highlight the
              // Account field.
              navigator.navigate(Screen.Settings())
            }
          },
          accessibleContent = i18n.tr("Settings"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Settings"),
                hotkey = NavigateToSettings,
            )
          },
      ) +
      MenuItem(
          text = i18n.tr("About"),
          onClick = remember(statisticsManager, navigator) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator = FusEnums.UIGenerator.MOUSE
              }
              // About opens the Settings screen directly on its About tab.
              navigator.navigate(Screen.Settings(SettingsTabs.About))
            }
          },
      ) +
      MenuItem(
          onClick = remember(statisticsManager, uriHandler) {
            {
              // The FAQ click is logged as a website open, with the tool id "faq", before the
              // browser opens.
              statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                tool = ApplicationType("faq")
              }
              // The FAQ page opens through the platform URI handler, in the default browser.
              uriHandler.openUri("https://help.example/faq")
            }
          },
          accessibleContent = i18n.tr("FAQ: open in the browser"),
          content = {
            Row {
              Text(i18n.tr("FAQ"))
              Spacer(Modifier.width(0.25.unit))
              Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
            }
          },
      ) +
      MenuSeparator() +
      MenuItem(
          onClick = remember(window, exitTrigger) {
            {
              // The window is hidden before the exit is triggered, so it disappears before the
              // shutdown work begins.
              window.isVisible = false
              exitTrigger.triggerExit("Quit in Main Menu clicked")
            }
          },
          accessibleContent = i18n.tr("Quit"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Quit"),
                hotkey = QuitApp,
            )
          },
      )
  val mainMenuButtonModifier = Modifier.testTag("mainMenuButton")
  // onOpen and onClose toggle displayTooltip, and the anchor reads it to drop its tooltip while
  // the menu is open.
  Menu(menuItems, modifier = mainMenuButtonModifier, onOpen = remember {
    {
      displayTooltip.value = false
    }
  }, onClose = remember {
    {
      displayTooltip.value = true
    }
  }, anchor = {
    MainMenuAnchor(selfUpdates.value, overriddenAuthNotification, displayTooltip.value)
  })
  // The dialog reads the connection and tool counts from the state of this composition, so the
  // counts refresh whenever the state changes.
  if (restartToUpdateDialogVisible.value) {
    val activeConnectionsCount = selfUpdatesState.activeConnectionsCount
    val nonIdleToolsCount = selfUpdatesState.nonIdleToolsCount
    // Restart calls update(true) and then hides the dialog; the EventGenerator argument is
    // ignored.
    val onRestartClicked = remember(selfUpdateViewModel) {
      { _: EventGenerator ->
        selfUpdateViewModel.update(true)
        restartToUpdateDialogVisible.value = false
      }
    }
    // Dismissing only hides the dialog; no update is started.
    val onDismiss = remember {
      { _: EventGenerator ->
        Unit.also { restartToUpdateDialogVisible.value = false }
      }
    }
    RestartToUpdateDialog(activeConnectionsCount, nonIdleToolsCount, onRestartClicked, onDismiss)
  }
  // Update hotkey is active while an update is available and not yet running
  if (selfUpdatesState.updateAvailable && !selfUpdatesState.updateRunning) {
    // The hotkey uses the same applyUpdate as the menu item, so a blocked update opens the restart
    // dialog either way.
    HotkeyEffect(UpdateToolbox, applyUpdate)
  }
}


@Composable
internal fun MainMenuAnchorIcon(accessibleContent: String?) {
    // The settings image is the menu icon; its description comes from the anchor.
    Icon(GenericImageKeys.settings, accessibleContent)
}

@Composable
private fun MainMenuAnchor(selfUpdates: SelfUpdateViewState, overriddenAuthNotification: Boolean, displayTooltip: Boolean) {
    val i18n = LocalI18n.current

    // An auth warning takes precedence over any self-update state.
    val badge = when {
        overriddenAuthNotification -> Badge.Warning
        selfUpdates.updateRunning -> Badge.Progress
        selfUpdates.updateAvailable -> Badge.Notification
        else -> Badge.None
    }
    // Sizes: Progress gets 1 unit, Warning and Notification get 0.75 units, and None gets 0.
    val badgeSize = when (badge) {
        Badge.Progress -> ProgressBadgeSize
        Badge.Warning, Badge.Notification -> DefaultBadgeSize
        else -> 0.unit
    }
    // A null description while the menu is open gives TooltipArea no text, so no tooltip shows,
    // and the icon has no description. Downloaded is checked before running; at a progress of 0.5
    // the text ends in "(50%)".
    val contentDescription = when {
        !displayTooltip -> null
        selfUpdates.updateDownloaded -> i18n.tr("Toolbox App menu. Update downloaded.")
        selfUpdates.updateRunning && selfUpdates.downloadingProgress != null -> run {
            val progressInPercents = ((selfUpdates.downloadingProgress?.collectAsState()?.value ?: 0f) * 100).toInt()

            i18n.tr("Downloading update for Toolbox App… ({{progressInPercents}}%)", "progressInPercents" to progressInPercents.toString())
        }
        selfUpdates.updateRunning -> i18n.tr("Downloading update for Toolbox App…")
        selfUpdates.updateAvailable -> i18n.tr("Toolbox App menu. Update is available.")
        else -> i18n.tr("Toolbox App menu")
    }

    TooltipArea(contentDescription) {
        Box(Modifier.size(largeIconContainerSize), contentAlignment = Alignment.Center) {
            // The badge sits at the icon's top-end corner; the test tag lets UI tests find it.
            WithBadge(badge, badgeAlignment = BadgeAlignment.TopEnd, modifier = Modifier.testTag("updateBadge"), badgeSize = badgeSize) {
                MainMenuAnchorIcon(contentDescription)
            }
        }
    }
}

@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
    // Two spaces and an [icon] tag are appended. TaggedText looks up "item-icon" in inlineIcons
    // and renders the composable at that spot, passing it a Modifier.
    TaggedText(
        text = "$text  [icon]item-icon[/icon]",
        modifier = modifier,
        inlineIcons = mapOf("item-icon" to icon)
    )
}


// Composables that display a menu item together with its hotkey text.

@Composable
fun MenuItemWithHotkey(
  text: String,
  hotkey: Hotkey,
  modifier: Modifier = Modifier,
) = MenuItemWithHotkey(hotkey, modifier) { Text(text) }

/**
 * The content row takes all the remaining width through weight(1f), which pushes the hotkey text
 * to the trailing edge. Both align by baseline, and the hotkey label is the Hotkey's toString
 * text.
 */
@Composable
fun MenuItemWithHotkey(
  hotkey: Hotkey,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) = HorizontalZebra(2.unit, modifier) {
  Row(modifier = Modifier.alignByBaseline().weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    content()
  }

  SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
}


// Helpers that read and write the compose state of the main view, register the tab hotkeys
// and fill in the statistics events of the main menu.

private fun warning(notification: State<SimpleNotification>): SimpleNotification = notification.value

/**
 * Returns the state's current value, which is read inside a snapshot.
 */
private fun MutableState<SimpleNotification>.warningCopy(): SimpleNotification = value

private fun MutableState<SimpleNotification>.setWarningCopy(notification: SimpleNotification) {
    value = notification
}

private fun State<List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>>>.notificationList(): List<Pair<UUID, NotificationManagerImpl.Companion.CWMNotification>> = value

private fun State<NotificationManagerImpl.Companion.CWMNotification.ProgressItem>.progressState(): NotificationManagerImpl.Companion.CWMNotification.ProgressItem = value

private fun State<MainTabsState>.tabsState(): MainTabsState = value

// Hotkeys switching between the tabs; the services hotkey exists only while the services tab is shown.
private fun registerTabShortcuts(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    scope: ShortcutSubscriptionScope,
) {
    // These handlers log one selfTabs SWITCH event with the HOTKEY generator, not the per-tab OPEN
    // counter that onMainTabSelected uses.
    scope.addShortcut(ChangeTabToTools) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Tools)
    }
    scope.addShortcut(ChangeTabToProjects) {
        statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
        mainTabsViewModel.selectTab(Tab.Projects)
    }
    // Tabs are read once, at registration; the Services hotkey appears only if Services is in the
    // list when this runs.
    if (tabsState.value.tabs.contains(Tab.Services)) {
        scope.addShortcut(ChangeTabToServices) {
            statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, FusEnums.UIGenerator.HOTKEY)
            mainTabsViewModel.selectTab(Tab.Services)
        }
    }
}

private fun MutableState<TextFieldValue>.toolFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setToolFilter(it: TextFieldValue) {
    value = it
}

private fun MutableState<TextFieldValue>.projectFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setProjectFilter(it: TextFieldValue) {
    value = it
}

private fun MutableState<TextFieldValue>.serviceFilter(): TextFieldValue = value

private fun MutableState<TextFieldValue>.setServiceFilter(it: TextFieldValue) {
    value = it
}

/**
 * newIndex must be a valid index into tabsState.value.tabs, or the lookup throws
 * IndexOutOfBoundsException; the event is logged before the selection.
 */
private fun selectTabByIndex(
    statisticsManager: StatisticsManager,
    mainTabsViewModel: MainTabsViewModel,
    tabsState: State<MainTabsState>,
    newIndex: Int,
    generator: FusEnums.UIGenerator,
) {
    statisticsManager.logger.log(Fus.Counters.UI.selfTabs, FusEnums.UIAction.SWITCH, generator)
    mainTabsViewModel.selectTab(tabsState.value.tabs[newIndex])
}

// Each tab keeps its own filter text; anything other than tools and projects uses the service filter.
private fun updateSelectedFilter(tabsState: State<MainTabsState>, toolFilter: MutableState<TextFieldValue>, projectFilter: MutableState<TextFieldValue>, serviceFilter: MutableState<TextFieldValue>, it: TextFieldValue) {
    // The else branch covers Services and any other tab value, all of which write the service
    // filter.
    when (tabsState.value.selectedTab) {
        Tab.Tools -> toolFilter.setToolFilter(it)
        Tab.Projects -> projectFilter.setProjectFilter(it)
        else -> serviceFilter.setServiceFilter(it)
    }
}

private fun State<SelfUpdateViewState>.selfUpdates(): SelfUpdateViewState = value

private fun MutableState<Boolean>.displayTooltip(): Boolean = value

private fun MutableState<Boolean>.setDisplayTooltip(displayTooltip: Boolean) {
    value = displayTooltip
}

private fun MutableState<Boolean>.restartToUpdateDialogVisible(): Boolean = value

private fun MutableState<Boolean>.setRestartToUpdateDialogVisible(visible: Boolean) {
    value = visible
}

private fun State<Boolean>.isConnectedToEnterprise(): Boolean = value

/**
 * Builder block for logVararg that marks the event as a mouse-generated OPEN.
 */
private fun FusFieldDescriptions.UISettings.logSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

private fun State<ToolboxEnterpriseAccount?>.activeEnterpriseAccount(): ToolboxEnterpriseAccount? = value

private fun State<EnterpriseConfig?>.enterpriseConfig(): EnterpriseConfig? = value

/**
 * Fills the same two fields as logSettingsOpened: OPEN and MOUSE.
 */
private fun FusFieldDescriptions.UISettings.logAccountSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Also sets only the action and the generator, to OPEN and MOUSE.
 */
private fun FusFieldDescriptions.UISettings.logEnterpriseSettingsOpened() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Fills a tool-action event for opening the Toolbox documentation link: OPEN by mouse, the Toolbox
 * tool, link type "documentation".
 */
private fun FusFieldDescriptions.UIToolAction.DocumentationHandler() {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    tool = WellKnownApplications.Toolbox
    linkType = "documentation"
}

/**
 * Hides the dialog first and then calls update(true); the EventGenerator parameter is not used.
 */
private fun MutableState<Boolean>.confirmRestartToUpdate(selfUpdateViewModel: SelfUpdateViewModel, it: EventGenerator) {
    setRestartToUpdateDialogVisible(false)
    selfUpdateViewModel.update(true)
}

/**
 * Only hides the dialog; the event argument is ignored.
 */
private fun MutableState<Boolean>.dismissRestartToUpdateDialog(it: EventGenerator) {
    setRestartToUpdateDialogVisible(false)
}

// Logs a switch of the main tab, under the counter of the tab that was opened.
private fun StatisticsManager.onMainTabSelected(generator: UIGenerator, tab: Tab) {
    // This when is used as an expression over Tab, so it must be exhaustive; adding a Tab value
    // will not compile until it gets a counter here.
    val event = when (tab) {
        Tab.Tools -> Fus.Counters.UI.tools
        Tab.Projects -> Fus.Counters.UI.projects
        Tab.Services -> Fus.Counters.UI.services
    }
    logger.logVararg(event) {
        action = FusEnums.UIAction.OPEN
        // this.generator names the event field; a plain generator would mean the function
        // parameter, which cannot be assigned.
        this.generator = generator
    }
}
