package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.layout.Box
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication

// Draws a menu anchored to a tooltip-aware trigger, plus a cursor-positioned dropdown
// shown while the context menu is expanded.
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (tooltip: String?) -> Unit)? = null,
) {
    // Seeded from enabled only on first composition and not reset when enabled changes, so the
    // tooltip check tests enabled as well.
    val tooltipEnabled = remember { mutableStateOf(enabled) }
    val openHandler = remember(onOpen) { { ItemMenuHandleOpen(onOpen, tooltipEnabled) } }
    val closeHandler = remember(onClose) { { ItemMenuHandleClose(onClose, tooltipEnabled) } }
    Box {
        // Disabled while the context menu is expanded, so the anchor menu cannot open over the
        // cursor dropdown.
        Menu(
            items = items, modifier = modifier,
            onOpen = openHandler, onClose = closeHandler,
            enabled = enabled && !contextExpandedState.value,
            anchorIndication = anchorIndication
        ) {
            val finalTooltip = if (enabled && tooltipEnabled.value) {
                tooltip
            } else {
                null
            }
            if (anchorContent == null) {
                MoreIcon(finalTooltip)
            } else {
                anchorContent(finalTooltip)
            }
        }
        // Stays hidden while disabled, even if the shared state is true.
        val expanded = enabled && contextExpandedState.value
        // Clearing the shared state hides the dropdown and re-enables the anchor menu.
        val dismiss = remember(contextExpandedState) { { contextExpandedState.value = false } }
        CursorDropdownMenu(expanded, dismiss) {
            // Takes the raw onOpen and onClose rather than the remembered handlers, so this menu
            // never touches tooltipEnabled.
            Menu(
                items = items,
                modifier = modifier,
                onOpen = onOpen,
                onClose = onClose,
                contextExpandedState = contextExpandedState,
                anchorIndication = null
            ) {}
        }
    }
}
