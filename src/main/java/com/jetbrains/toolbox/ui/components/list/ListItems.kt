package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
internal fun ListEntryItem(item: ListItem, modifier: Modifier) {
  item.content(modifier)
}

@Composable
internal fun HeaderItem(item: ListItem, modifier: Modifier) {
  item.content(modifier)
}

/** A header that stays on top while the list scrolls under it, so it gets the window's opaque background. */
@Composable
internal fun StickyHeaderItem(item: ListItem, modifier: Modifier) {
  Box(Modifier.background(CrystalPalette.General.windowBackground.current)) {
    item.content(modifier)
  }
}
