/*
 * Builds the narrow top header of the main view and the helpers behind its provider selector.
 * NarrowMainHeader reads the account manager, enterprise config, gateway and i18n from composition
 * locals and collects their flows as state, so it recomposes when they change. It lays out the
 * logo and action row, and adds enterprise details below them when the config carries a machine
 * config. sortProviders produces the Providers lists, and providersSelectorShortcuts binds hotkeys
 * to the bundled list by position. Hotkeys reach the navigator through the same handler that menu
 * clicks use.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.ShortcutSubscriptionScope
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

// Narrow main header: the app logo, the action row and, when an enterprise config is present,
// the enterprise details.
@Composable
fun NarrowMainHeader(
  selfUpdateViewModel: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel
) {
  val accountManager = LocalAccountManager.current
  val uriHandler = LocalUriHandler.current
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val i18n = LocalI18n.current
  val gateway = LocalGatewayIntegration.current
  // A null value here means no enterprise config, and that fixes the header height below.
  val enterpriseConfig by enterpriseConfigManager.config.collectAsState()
  val enterpriseAccountProvider = accountManager.enterprise
  // The auth state and active account are collected so that the details row recomposes after login
  // or logout.
  val enterpriseAuthState by enterpriseAccountProvider.authState.collectAsState()
  val activeEnterpriseAccount by enterpriseAccountProvider.activeAccount.collectAsState()

  // The height is pinned to 6 units only when there is no enterprise config. Otherwise the bar
  // grows to fit the details. A config without a machine config gets neither the fixed height nor
  // the details.
  TopAppBar(
    modifier = Modifier.let { if (enterpriseConfig == null) it.height(6.unit) else it },
    backgroundColor = Color.Transparent,
    contentColor = LocalContentColor.current,
    elevation = 0.unit, contentPadding = PaddingValues(),
    content = {
      Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.padding(horizontal = 2.unit).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
          AppLogoImage()
          // The weight makes this row take the width left after the logo, so End arrangement
          // pushes the actions to the right edge.
          Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // This overrides any content alpha inherited from the app bar, so the actions draw
            // fully opaque.
            CompositionLocalProvider(LocalContentAlpha provides 1f) {
              NarrowMainHeaderActions(gateway, providerSelectorViewModel, selfUpdateViewModel, i18n)
            }
          }
        }

        // The details render only when the config has a machine config, and that value is passed
        // on unwrapped.
        enterpriseConfig?.machineConfig?.let { config ->
          CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
            // Both the unwrapped machine config and the whole enterprise config are passed,
            // because the details need each of them.
            NarrowMainHeaderDetails(activeEnterpriseAccount, i18n, config, enterpriseAuthState, uriHandler, enterpriseAccountProvider, enterpriseConfig)
          }
        }
      }
    }
  )
}


/**
 * Warning icon with a tooltip and a "Log in" link that opens the enterprise
 * login page for the given machine config.
 */
@Composable
internal fun EnterpriseAuthenticationWarning(
  actualConfig: TbeMachineConfig,
  iconTint: Color = CrystalPalette.Statuses.yellow.current,
) {
  // The enterprise provider is taken from the composition local at composition time and captured
  // by the click lambda below.
  val enterpriseAccountProvider = LocalAccountManager.current.enterprise
  val i18n = LocalI18n.current
  val uriHandler = LocalUriHandler.current
  // The same translated text serves as both the tooltip and the icon's content description.
  val warnTooltip = i18n.tr("Log in to use IDEs, plugins, and configurations approved by {{companyName}}.", "companyName" to actualConfig.companyName)
  TooltipArea(warnTooltip) {
    Icon(GenericImageKeys.warning, warnTooltip, getUnit(2.25), tint = iconTint, containerSize = getUnit(3))
  }
  Spacer(Modifier.width(getUnit(0.5)))
  // The click lambda is remembered and rebuilt only when the URI handler, provider or config
  // changes. initiateLogin runs on each click, and the URI it returns is opened.
  Link(
    i18n.tr("Log in"),
    Modifier.testTag("loginButton"),
    onClick = remember(uriHandler, enterpriseAccountProvider, actualConfig) {
      { uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig)) }
    })
}

/**
 * While this list is empty, every provider gets Int.MAX_VALUE as its sort key, so bundled
 * providers are ordered by name alone.
 */
private val wellKnownProviderOrder = listOf<String>()

/**
 * Map a provider to its position in [wellKnownProviderOrder]. Providers not in
 * the well-known list get [Int.MAX_VALUE] so they sort after all the
 * well-known ones.
 */
private val ProviderSelectorViewState.sortKey: Int
  get() = wellKnownProviderOrder.indexOf(id.id).takeIf { it != -1 } ?: Int.MAX_VALUE

/**
 * Bundled providers are sorted by well-known position and then by name, while external providers
 * are sorted by name only. For example, bundled "beta" and "alpha" both get Int.MAX_VALUE and end
 * up as alpha, beta.
 */
internal fun sortProviders(
  providers: List<ProviderSelectorViewState>,
): Providers {
  val bundledProviders = ArrayList<ProviderSelectorViewState>()
  val externalProviders = ArrayList<ProviderSelectorViewState>()
  // A single pass puts each provider into exactly one of the two lists, decided by isBundled.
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
internal fun providersSelectorHandleProvidersMenuClick(navigator: Navigator, id: String) {
  // "local" and "recents" are reserved ids. Any other string, including an empty one, becomes a
  // gateway provider id.
  val screen = when (id) {
    "local" -> Screen.Main
    "recents" -> Screen.Recents
    else -> Screen.GatewayProvider(DevEnvironmentProviderId(id))
  }
  navigator.navigate(screen)
}

/**
 * Registers one hotkey per bundled provider that opens that provider.
 */
internal fun ShortcutSubscriptionScope.providersSelectorShortcuts(
  providers: Providers,
  bundledProvidersHotkeys: List<Hotkey>,
  navigator: Navigator,
) {
  // Hotkey i opens bundledProviders[i], so the hotkey list needs at least as many entries as there
  // are bundled providers, or indexing throws. Extra hotkeys go unused.
  providers.bundledProviders.forEachIndexed { index, provider ->
    addShortcut(bundledProvidersHotkeys[index], true) {
      // Routing through the menu-click handler makes a hotkey navigate exactly as clicking that
      // provider does.
      providersSelectorHandleProvidersMenuClick(navigator, provider.id.id)
    }
  }
}
