/*
 * Shows the autocomplete entries in a scrollable dropdown area and passes all row rendering to
 * ListAutocompleteItems. It is invoked as a ColumnScope extension, so it sits inside the menu's
 * column.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.dropdownMenuInset
import org.jetbrains.crystal.dropdownMenuVerticalPadding
import org.jetbrains.crystal.theme.MenuStyle

internal class ListAutocompleteContent(
    private val items: List<ComboboxItem>,
    private val maxHeight: Dp,
    private val menuStyle: MenuStyle,
    private val selectedItemIndex: Int,
    private val filter: String,
    private val onItemDelete: (ComboboxItem.Value) -> Unit,
    private val onItemClick: (item: ComboboxItem) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // An empty list emits nothing at all, with no scroll container and no padding.
        if (items.isEmpty()) return
        // The scroll height is maxHeight minus the menu inset and twice the vertical padding, so
        // the framed menu stays within maxHeight. For example, 300dp minus an 8dp inset and 2×4dp
        // padding leaves 284dp.
        ScrollableDropdownContent(
            maxHeight = maxHeight - dropdownMenuInset - dropdownMenuVerticalPadding * 2,
            modifier = Modifier.padding(menuStyle.paddingValues)
        ) {
            // A new ListAutocompleteItems is built and invoked at once, with selection, filter and
            // callbacks passed through unchanged.
            ListAutocompleteItems(
                items = items,
                selectedItemIndex = selectedItemIndex,
                filter = filter,
                onItemDelete = onItemDelete,
                onItemClick = onItemClick
            )()
        }
    }
}
