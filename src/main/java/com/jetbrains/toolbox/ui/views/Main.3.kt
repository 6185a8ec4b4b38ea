package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.localNavigator
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.input.VK

@Composable
fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = localNavigator.current
    val i18n = localI18n.current
    // This list is rebuilt on every recomposition, while the expanded flag below is remembered so
    // the menu stays open.
    val menuItems = mutableListOf<MenuItem>()

    val selectorExpanded = remember {
        mutableStateOf(false)
    }

    val providers = sortProviders(viewModel.state.collectAsState().value)

    val screen = navigator.current.collectAsState().value

    // No provider is shown on Recents; any other screen falls back to the first provider, and the
    // result is null only when the list is empty.
    val selectedProvider = when (screen) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> {
            // If the screen's provider is no longer listed, the first provider is shown instead of
            // nothing.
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

    menuItems.add(MenuItem(
        onClick = {
            handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents"))
        },
        text = i18n.tr("Recents"),
        icon = {
            Icon(DesignImages.RecentProjects)
        })
    )

    menuItems.add(MenuSeparator())

    // The hotkey list was sized from bundledProviders, so index always stays within range and a
    // provider's hotkey matches its menu position.
    providers.bundledProviders.forEachIndexed { index, provider ->
        menuItems.add(MenuItem(
            onClick = { handleProvidersMenuClick(navigator, provider.id) },
            text = provider.name,
            icon = { ProvidersListItemWithHotkey(
                    provider = provider,
                    providerIconType = ProviderUpdateNotification.InlineIcon,
                    hotkey = bundledProviderHotkeys[index]
            ) })
        )
    }

    // Skipping the separator when there are no external providers keeps two separators from
    // appearing back to back.
    if (providers.externalProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        providers.externalProviders.forEach { provider ->
            menuItems.add(
                MenuItem(
                    onClick = { handleProvidersMenuClick(navigator, provider.id) },
                    text = provider.name,
                    icon = { ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon) }
                )
            )
        }
    }

    if (providers.allProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
    }

    // One flag drives the update icon both on the Manage item and on the anchor.
    val hasProvidersUpdates = providers.allProviders.any { it.updateAvailable }

    val manageProviders = i18n.tr("Manage providers\u2026")

    menuItems.add(
        MenuItem(
            onClick = { navigator.navigate(Screen.GatewayPlugins) },
            text = manageProviders,
            icon = {
                if (hasProvidersUpdates) {
                    MenuItemTextWithIcon(manageProviders,
                        icon = { Icon(DesignImages.UpdateAvailable) }
                    )
                } else {
                    Text(manageProviders)
                }
            }
        )
    )

    Menu(
        menuItems,
        expanded = selectorExpanded
    ) {
        SelectAnchor(anchorExpanded = selectorExpanded.value) {
            ProvidersSelectorAnchor(selectedProvider, hasProvidersUpdates)
        }
    }

    // The shortcut handler gets the same hotkey list that labels the menu, so the keys it handles
    // match the ones shown.
    DisposableShortcutSubscription(
        providers.bundledProviders, action = { scope: ShortcutSubscriptionScope ->
            providersSelectorShortcut(providers, bundledProviderHotkeys, navigator, scope)
        }
    )
}
