/*
 * Emits one row per combobox entry and picks the composable by the entry's kind. Values and
 * actions become selectable AutocompleteItem rows, groups become headers with an optional
 * clickable action, and dividers become separators. Click and delete lambdas are remembered per
 * item, so recomposition reuses them while the callback and item stay equal.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

internal class ListAutocompleteItems(
    private val items: List<ComboboxItem>,
    private val selectedItemIndex: Int,
    private val filter: String,
    private val onItemDelete: (ComboboxItem.Value) -> Unit,
    private val onItemClick: (item: ComboboxItem) -> Unit
) {
    @Composable
    operator fun invoke() {
        items.forEachIndexed { index, item ->
            key(item.text) {
                // The index counts every entry, including groups and dividers. With a group first,
                // index 1 highlights the first value. Groups never receive isSelected, so an index
                // pointing at one highlights nothing.
                val isItemSelected = index == selectedItemIndex
                when (item) {
                    is ComboboxItem.Value -> {
                        // A delete handler is built only when the value defines onDelete, and it
                        // calls onItemDelete rather than item.onDelete. Otherwise null goes to
                        // AutocompleteItem.
                        val onValueDelete = if (item.onDelete == null) null else remember(onItemDelete, item) {
                            { onItemDelete(item) }
                        }
                        val onValueClick = remember(onItemClick, item) {
                            { onItemClick(item) }
                        }
                        AutocompleteItem(
                            text = item.text,
                            filter = filter,
                            isSelected = isItemSelected,
                            onDelete = onValueDelete,
                            onClick = onValueClick
                        )
                    }
                    is ComboboxItem.Action -> {
                        val onActionClick = remember(onItemClick, item) {
                            { onItemClick(item) }
                        }
                        AutocompleteItem(
                            text = item.text,
                            filter = filter,
                            isSelected = isItemSelected,
                            onClick = onActionClick
                        )
                    }
                    is ComboboxItem.Group -> {
                        // A group without an action gets a null click handler and a null icon. The
                        // handler is remembered on the action alone.
                        val onGroupClick: (() -> Unit)? = item.action?.let { action ->
                            remember(action) { { action.run() } }
                        }
                        AutocompleteGroup(item.text, item.action?.icon, onGroupClick)
                    }
                    is Divider -> AutocompleteDivider()
                }
            }
        }
    }
}
