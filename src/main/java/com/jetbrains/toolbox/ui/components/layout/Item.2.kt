package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.decorations.cursor

// This part of Item.kt holds the ClickableItem composable: it wraps an item in a
// clickable modifier with a hand cursor, tracks focus and hover to decide whether
// the pre-action is shown, and delegates the rest to Item.
@Composable
fun ClickableItem(
  size: ItemSize,
  title: @Composable RowScope.() -> Unit,
  modifier: Modifier = Modifier,
  onClick: (() -> Unit)? = null,
  contentPadding: PaddingValues = DefaultItemContentPadding,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  indication: Indication? = LocalIndication.current,
  icon: (@Composable (Dp) -> Unit)? = null,
  preAction: (@Composable BoxScope.(Dp) -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null
) {
  // Focus and hover come from the same source that clickable reports into, so they only update
  // when onClick is set or the caller drives that source.
  val isFocused by interactionSource.collectIsFocusedAsState()
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Set on click and reset after the timeout, so repeated clicks in between are ignored
  val clickedState = rememberResettableState(
    false,
    PREVENT_DOUBLE_CLICK_TIMEOUT
  )

  // The pre-action is passed to Item only while focused or hovered; otherwise Item gets null.
  val displayPreAction = isFocused || isHovered

  val clickableModifier = if (onClick != null) {
    // Keyed on onClick so a new callback replaces the old one instead of a stale lambda being
    // kept.
    val onClickAction = remember(clickedState, onClick) {
      {
        // The flag is set before onClick runs, so a second click that arrives before the timeout
        // resets it is dropped.
        if (!clickedState.value) {
          clickedState.value = true
          onClick()
        }
      }
    }
    modifier.cursor(
      PointerIcon.Hand
    ).clickable(interactionSource = interactionSource, indication = indication, onClick = onClickAction)

  } else {
    // Without onClick there is no hand cursor and no click handling.
    modifier
  }

  Item(size, title, clickableModifier, contentPadding, icon, if (displayPreAction) preAction else null, action, description)
}
