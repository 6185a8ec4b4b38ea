package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localAccountManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.localI18n
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Warning icon with a tooltip and a "Log in" link that opens the enterprise
 * login page for the given machine config.
 */
@Composable
private fun EnterpriseAuthenticationWarning(
  actualConfig: TbeMachineConfig,
  iconTint: Color = CrystalPalette.Statuses.yellow.current,
) {
  val enterpriseAccountProvider = localAccountManager.current.enterprise
  val i18n = localI18n.current
  val uriHandler = LocalUriHandler.current
  // The same text serves as the tooltip and the icon's content description.
  val warnTooltip = i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}.", "companyName" to actualConfig.companyName)
  TooltipArea(warnTooltip) {
    Icon(GenericImageKeys.warning, warnTooltip, getUnit(2.25), tint = iconTint, strokeWidth = getUnit(3))
  }
  Spacer(Modifier.width(getUnit(0.5)))
  // The click lambda is rebuilt only when the URI handler, provider or config changes.
  Link(
    i18n.tr("Log in"),
    Modifier.testTag("loginButton"), nativeControl = true,
    onClick = remember(uriHandler, enterpriseAccountProvider, actualConfig) {
      { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) }
    })
}

/**
 * While this list is empty, every sortKey is Int.MAX_VALUE and bundled providers end up ordered by
 * name alone.
 */
private val wellKnownProviderOrder = listOf<String>()

/**
 * Map a provider to its position in [wellKnownProviderOrder]. Providers not in
 * the well-known list get [Int.MAX_VALUE] so they sort after all the
 * well-known ones.
 */
private val ProviderSelectorViewState.sortKey: Int
  get() = wellKnownProviderOrder.indexOf(id).takeIf { it != -1 } ?: Int.MAX_VALUE

/**
 * Bundled providers sort by sortKey, then name; external ones by name only. Name order is plain
 * string order, so "B" sorts before "a".
 */
private fun sortProviders(
  providers: List<ProviderSelectorViewState>,
): Providers {
  val bundledProviders = ArrayList<ProviderSelectorViewState>()
  val externalProviders = ArrayList<ProviderSelectorViewState>()
  for (p in providers) {
    if (p.isBundled) bundledProviders.add(p) else externalProviders.add(p)
  }
  return Providers(
    bundledProviders = bundledProviders.sortedWith(
      compareBy<ProviderSelectorViewState> { it.sortKey }.thenBy { it.name },
    ),
    externalProviders = externalProviders.sortedBy { it.name },
  )
}

/**
 * After the user selects a provider in the provider selector:
 * - The local provider navigates to the Main screen.
 * - The recents provider navigates to the Recents screen.
 * - Any other provider navigates to its gateway provider screen.
 */
private fun providersSelectorHandleProvidersMenuClick(navigator: Navigator, id: String) {
  // The ids "local" and "recents" are reserved here and never open a gateway provider screen.
  val screen = when (id) {
    "local" -> Screen.Main
    "recents" -> Screen.Recents
    else -> Screen.GatewayProvider(id)
  }
  navigator.navigate(screen)
}

/**
 * Registers one hotkey per bundled provider that opens that provider.
 */
private fun ShortcutSubscriptionScope.providersSelectorShortcuts(
  providers: Providers,
  bundledProvidersHotkeys: List<Hotkey>,
  navigator: Navigator,
) {
  // Needs at least as many hotkeys as bundled providers, or the indexing throws. Hotkeys follow
  // the sorted order, so the first hotkey opens the first bundled provider in the list.
  providers.bundledProviders.forEachIndexed { index, provider ->
    addShortcut(bundledProvidersHotkeys[index], true) {
      providersSelectorHandleProvidersMenuClick(navigator, provider.id)
    }
  }
}
