/*
 * Builds collapsible form sections on top of CollapsibleColumn in two overloads. The stateful one
 * keeps its own saved expanded flag, flips it on each header click and reports openings through
 * onExpand. It then hands rendering to the stateless overload, where the caller owns the expanded
 * value and the click callback. The stateless overload lays the body out in a padded Column.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.fus.FusEnums
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * One unit above the body and two below, shared as the default by both overloads.
 */
private val DefaultCollapsibleSectionPaddings = PaddingValues(top = 1.unit, bottom = 2.unit)

@Composable
fun CollapsibleSection(
  titleContent: @Composable RowScope.() -> Unit,
  accessibleContent: String,
  expanded: Boolean = false,
  contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
  accordionSwitchModifier: Modifier = Modifier,
  onExpand: (generator: FusEnums.UIGenerator) -> Unit = {},
  content: @Composable CollapsibleColumnScope.() -> Unit
) {
  // The expanded parameter only seeds the initial value, so later changes to it from the caller
  // are ignored, while the flag itself survives recomposition and saved-state restoration.
  val expandedState = rememberSaveable { mutableStateOf(expanded) }
  // The handler is keyed on onExpand so that a new callback replaces the old one instead of a
  // stale lambda being invoked.
  val onClick = remember(expandedState, onExpand) {
    {
      expandedState.value = !expandedState.value
      // Only report the interaction when the section was opened
      if (expandedState.value) {
        // From collapsed, a click sets true and reports MOUSE, while the next click sets false and
        // reports nothing.
        onExpand(FusEnums.UIGenerator.MOUSE)
      }
    }
  }

  CollapsibleSection(
    titleContent = titleContent,
    accessibleContent = accessibleContent,
    expanded = expandedState.value,
    contentPadding = contentPadding,
    onHeaderClick = onClick,
    accordionSwitchModifier = accordionSwitchModifier,
    content = content,
  )
}

@Composable
fun CollapsibleSection(
  titleContent: @Composable RowScope.() -> Unit,
  accessibleContent: String,
  modifier: Modifier = Modifier,
  expanded: Boolean = false,
  contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
  onHeaderClick: () -> Unit,
  accordionSwitchModifier: Modifier = Modifier,
  content: @Composable CollapsibleColumnScope.() -> Unit
) {
  CollapsibleColumn(
    titleContent = titleContent,
    accessibleContent = accessibleContent,
    modifier = modifier,
    expanded = expanded,
    onHeaderClick = onHeaderClick,
    titleContentColor = LocalContentColor.current,
    accordionSwitchModifier = accordionSwitchModifier,
  ) {
    Column(
      modifier = Modifier.padding(contentPadding),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      content()
    }
  }
}
