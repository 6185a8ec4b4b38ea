/*
 * Shows a menu by delegating to Dropdown, forwarding every setting unchanged and sending a click
 * on an entry to that entry's own onClick. The open or closed flag lives in expandedState, which
 * is remembered at this call site by default; passing an external MutableState lets the caller
 * open or close the menu itself.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit

/**
 * Builds a menu anchored to [anchor] based on the [Dropdown] component.
 * It is configured with defaults for menu-specific parameters:
 * [MenuItem.onClick] invocation and default [anchorIndication].
 */
@Composable
fun Menu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(1.unit),
    anchor: @Composable () -> Unit,
) {
    // Dropdown hands the clicked item back under a wider type; the cast holds because items
    // contains only MenuItem, and an item whose onClick is null does nothing when clicked.
    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onOpen = onOpen,
        onClose = onClose,
        onItemClick = { item -> (item as MenuItem).onClick?.invoke() },
        enabled = enabled,
        expandedState = expandedState,
        anchorIndication = anchorIndication,
        anchor = anchor,
    )
}
