/*
 * Builds the fixed-width left sidebar for wide mode: a column of clickable entries, grouped by
 * separators, with the active account and the main menu pinned to the bottom. Each entry is a
 * SidebarItem whose click asks the navigator from LocalNavigator to show its Screen, so the order
 * of calls in the column is the order on screen. Entries come from three sources: fixed screens,
 * entities in the rhizome database positioned AfterRecents, and gateway providers from the list
 * view model when gateway integration is on. Account reads two account flows and shows the
 * enterprise account first, then the JetBrains one, else a "Log in" label.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.layout.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.defaultIconContainerSize
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun WideModeSidebar(listViewModel: ProvidersListViewModel, selfUpdateViewModel: SelfUpdateViewModel) {
  Column(
    modifier = Modifier.width(205.dp).fillMaxHeight().background(LocalIslandColor.current.current),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    ViewTopSpacer()

    VerticalZebra(
      spacing = getUnit(0.5),
      modifier = Modifier.padding(start = getUnit(1), top = getUnit(2.5), end = getUnit(1), bottom = getUnit(1)),
    ) {
      SidebarItem("Recents", GenericImageKeys.running.getImage(), Screen.Recents)

      // Extra entries registered to be shown right after "Recents"
      val screens = entities(
        SidebarItemEntity.positionAttr,
        SidebarItemEntity.PositionToDisplay.AfterRecents)
      // Each registered entity becomes an item that wraps its screen in RhizomeBacked, so these
      // items follow the order in which entities returns them.
      screens.forEach { SidebarItem(it.text, it.iconSource, Screen.RhizomeBacked(it.screen)) }

      SidebarSeparator()

      SidebarItem("Local", GenericImageKeys.local.getImage(), Screen.Main)

      SidebarSeparator()

      // Provider entries appear only when gateway integration is enabled; collectAsState makes the
      // sidebar recompose whenever the provider list state changes.
      if (LocalGatewayIntegration.current) {
        val providers  = listViewModel.state.collectAsState()
        providers.value.forEach {
          SidebarItem(it.description, it.icon, Screen.GatewayProvider(it.providerId))
        }

        // The separator is skipped for an empty provider list, so that two separators do not stack
        // between "Local" and "Settings".
        if (providers.value.isNotEmpty()) SidebarSeparator()
      }

      SidebarItem("Settings", GenericImageKeys.settings.getImage(), Screen.Settings())

      SidebarItem("Plugins", GenericImageKeys.plugin.getImage(), Screen.GatewayPlugins)

      // The weighted spacer takes all leftover height in the column, which pushes the account row
      // to the bottom edge.
      Spacer(Modifier.weight(1f))

      HorizontalZebra(spacing = getUnit(1), modifier = Modifier.padding(getUnit(1)).fillMaxWidth()) {
        alignedByBaseline {
          Account(LocalAccountManager.current)
          // This weighted spacer fills the row's free width, so MainMenu sits at the right end and
          // the account stays at the left.
          Spacer(Modifier.weight(1f))
          MainMenu(selfUpdateViewModel)
        }
      }
    }
  }
}

@Composable
private fun Account(account: AccountManager) {
  val jba = account.jba.activeAccount.collectAsState().value
  val enterpriseAccount = account.enterprise.activeAccount.collectAsState().value

  // When both accounts are signed in, the enterprise branch wins; with neither, only plain "Log
  // in" text is shown and this function attaches no click handler to it.
  when {
    enterpriseAccount != null -> {
      val name = enterpriseAccount.fullName
      // For enterprise accounts the full name serves as both the shown name and the avatar seed.
      Avatar(
        name = name,
        seed = name,
        size = getUnit(2.5)
      )
      Spacer(Modifier.width(getUnit(1)))
      Text(name)
    }

    jba != null -> {
      val email = jba.email
      // Fall back to the e-mail when the account has no full name
      val fullName = jba.fullName.ifEmpty { email }
      // The seed is always the e-mail, so the avatar's seed stays the same whether the shown name
      // is the full name or the e-mail fallback.
      Avatar(
        name = fullName,
        seed = email,
        size = getUnit(2.5)
      )
      Spacer(Modifier.width(getUnit(1)))
      Text(fullName)
    }

    else -> {
      Text("Log in")
    }
  }
}

@Composable
private fun SidebarSeparator() {
  ViewSeparator(PaddingValues(vertical = getUnit(1)))
}

@Composable
private fun SidebarItem(text: String, iconSource: Image?, screen: Screen) {
  val navigator = LocalNavigator.current
  // Remembered so the press and hover state of this row survives recomposition.
  val interactionSource = remember { MutableInteractionSource() }
  val indication = LocalIndication.current
  // Keyed on navigator and screen, so the same click lambda is reused across recompositions and
  // rebuilt only when either key changes.
  val onClick = remember(navigator, screen) { { navigator.navigate(screen) } }
  Row(
    modifier = Modifier.cursor(PointerIcon.Hand).clickable(interactionSource, indication, onClick = onClick).fillMaxWidth().padding(horizontal = getUnit(1), vertical = getUnit(0.75)),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start
  ) {
    // Items without an icon get neither the icon nor its gap, so their text starts right at the
    // row padding.
    if (iconSource != null) {
      Icon(image = iconSource, tint = CrystalPalette.General.primaryText.current, size = defaultIconContainerSize)
      Spacer(Modifier.width(getUnit(0.5)))
    }

    Text(text = text, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.body1)
  }
}
