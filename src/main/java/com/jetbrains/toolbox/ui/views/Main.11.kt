package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

// Composables that display a menu item together with its hotkey text.

@Composable
fun MenuItemWithHotkey(
  text: String,
  hotkey: Hotkey,
  modifier: Modifier = Modifier,
) = MenuItemWithHotkey(hotkey, modifier) { Text(text) }

@Composable
fun MenuItemWithHotkey(
  hotkey: Hotkey,
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) = HorizontalZebra(2.unit, modifier) {
  // Weight 1f gives the content all width the hotkey leaves over, so the hotkey sits at the end;
  // baseline alignment lines the label up with the hotkey text.
  Row(modifier = Modifier.alignByBaseline().weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
    content()
  }

  // The hotkey is shown through its toString form.
  SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
}
