package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import org.jetbrains.crystal.input.Hotkey

// Wraps the provider list item in a menu item that shows the given hotkey.
@Composable
private fun ProvidersListItemWithHotkey(
  provider: ProviderSelectorViewState,
  notificationType: ProviderUpdateNotification,
  hotkey: Hotkey,
  modifier: Modifier = Modifier
) {
  MenuItemWithHotkey(hotkey) {
    // The caller's modifier applies to the inner list item only; the hotkey wrapper is given no
    // modifier.
    ProvidersListItem(provider, notificationType, modifier)
  }
}
