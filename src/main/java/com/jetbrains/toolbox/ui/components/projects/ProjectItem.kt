/*
 * Renders one project row by wrapping the shared Item layout in a tooltip area and adding
 * project-specific state and input handling. Two remembered values live here: whether focus is
 * inside the row, and whether its context menu is expanded. Both are handed to iconsContent so the
 * caller's buttons can react to focus and open or close the menu. A right-click only sets the
 * expanded flag to true, a left click calls onClick, and hover and click are reported to the same
 * interaction source. A deleted project gets a tooltip and a warning button placed before the
 * caller's icons.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayMiddleItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.Item
import com.jetbrains.toolbox.ui.components.layout.ItemSize
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.decorations.onRightClick

/**
 * One project row: its icon, [titleContent] and [description], with [iconsContent] (the menu and
 * the favourite button) at the end. A click opens the project; a right-click opens its menu. A
 * project whose path is gone says so in a tooltip (unless [showTooltipForDeleted] is off, while
 * one of its own buttons is hovered) and offers a warning button that runs [onWarningClick].
 */
@Composable
fun Project(
  project: ProjectViewState,
  onClick: () -> Unit,
  onWarningClick: () -> Unit,
  modifier: Modifier = Modifier,
  contentPadding: PaddingValues = DefaultGatewayMiddleItemContentPadding,
  titleContent: @Composable RowScope.() -> Unit,
  iconsContent: @Composable RowScope.(hasContextMenuFocus: Boolean, contextMenuExpandedState: MutableState<Boolean>) -> Unit,
  showTooltipForDeleted: Boolean = true,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
  size: ItemSize = ItemSize.M,
) {
  // Read from the composition, so the tooltip and warning texts follow whatever I18n the
  // surrounding tree provides.
  val i18n = LocalI18n.current
  // Kept as a MutableState object rather than a delegated var because iconsContent receives the
  // object itself and can both read and reset it; the right-click handler below only ever sets it
  // to true.
  val contextMenuExpandedState = remember { mutableStateOf(false) }
  // Set from FocusState.hasFocus, which is true while the row or any of its children holds focus,
  // so focusing a button inside the row still counts.
  var hasContextMenuFocus by remember { mutableStateOf(false) }
  // Translated once per composition and used twice, as the tooltip text and as the warning
  // button's content description.
  val missingPath = i18n.tr("The project path does not exist")
  // A null text means no tooltip. A deleted project shows no tooltip at all when
  // showTooltipForDeleted is false.
  TooltipArea(text = if (project.deleted && showTooltipForDeleted) missingPath else null) {
    // clickable gets indication = null, so a click draws no press effect. It shares
    // interactionSource with hoverable, so the caller sees hover and press on one source.
    Item(
      size,
      title = titleContent,
      modifier = modifier
        .onFocusChanged { hasContextMenuFocus = it.hasFocus }
        .onRightClick { contextMenuExpandedState.value = true }
        .hoverable(interactionSource)
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
      contentPadding = contentPadding,
      icon = { iconSize -> ProjectIcon(project.iconData, size = iconSize, deleted = project.deleted) },
      action = {
        Row {
          // The warning button is drawn only for a deleted project and always comes before the
          // caller's icons in the same Row.
          if (project.deleted) {
            IconButton(GenericImageKeys.warning, contentDescription = missingPath, onClick = onWarningClick)
          }
          // Receives the live focus flag and the shared menu state, so a menu opened by
          // right-click is the same one the caller's menu button controls.
          iconsContent(hasContextMenuFocus, contextMenuExpandedState)
        }
      },
      description = description,
    )
  }
}
