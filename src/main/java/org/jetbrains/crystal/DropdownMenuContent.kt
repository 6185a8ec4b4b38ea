/*
 * Builds the body of a dropdown menu: an optional filter input on top, then a padded, scrollable
 * list of items capped at maxHeight. Releasing Escape and clicking an item both go through
 * handleClose, so the menu closes the same way for either.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.theme.MenuStyle

internal class DropdownMenuContent(
    private val filterInput: (@Composable () -> Unit)?,
    private val maxHeight: Dp,
    private val menuStyle: MenuStyle,
    private val handleClose: () -> Unit,
    private val items: List<DropdownItem>,
    private val onItemClick: (DropdownItem) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        filterInput?.invoke()
        val modifier = Modifier.padding(menuStyle.paddingValues)
        ScrollableDropdownContent(
            maxHeight,
            modifier.onPreviewKeyEvent {
                // Acts on key release, not press, and returns true to consume the Escape event so
                // it goes no further.
                if (it.type == KeyEventType.KeyUp && it.key == Key.Escape) {
                    handleClose()
                    true
                } else false
            }
        ) {
            DropdownContent(items) {
                // Runs handleClose before onItemClick, so the click callback always runs after the
                // close request.
                handleClose()
                onItemClick(it)
            }
        }
    }
}
