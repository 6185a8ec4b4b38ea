package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

// Large-sized clickable item. The icon is centered in a box one unit taller than
// its size, and the description is preceded by a small vertical gap.
@Composable
fun LargeItem(
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
) {
  // Null icon or description stay null through ?.let, so ClickableItem sees them as absent rather
  // than as empty wrappers.
  ClickableItem(
    ItemSize.L,
    title,
    modifier,
    onClick,
    contentPadding,
    interactionSource,
    indication,
    icon?.let {
      {
        // requiredSize holds this box at the icon size wide and one unit taller even when the
        // parent offers less, so the centred icon gets half a unit of space above and below.
        Box(Modifier.requiredSize(it, it + 1.unit), contentAlignment = Alignment.Center) {
          icon(it)
        }
      }
    },
    preAction,
    action,
    description?.let {
      {
        Spacer(Modifier.height(0.75.unit))
        // The description lambda runs after the spacer, so the gap only exists when a description
        // is given.
        it()
      }
    },
  )
}
