package com.jetbrains.toolbox.ui.components.list

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One row of a flattened list; content draws it with the supplied Modifier.
 */
data class ListItem(
    val key: String,
    val isFocusable: Boolean = true,
    val isHeader: Boolean = false,
    val content: @Composable (Modifier) -> Unit,
)


/**
 * Finds the index of the previous focusable item before the item with index [currentIndex].
 */
internal fun List<ListItem>.getPreviousFocusableItem(currentIndex: Int): Pair<Int, ListItem>? =
  (currentIndex - 1 downTo 0).asSequence()
    .map { index -> index to this[index] }
    .firstOrNull { (_, item) -> item.isFocusable }

/**
 * Finds the index of the next focusable item after the item with index [currentIndex].
 */
internal fun List<ListItem>.getNextFocusableItem(currentIndex: Int): Pair<Int, ListItem>? {
  // The range is empty when currentIndex is lastIndex or more, giving null; a currentIndex of -1
  // starts the search at index 0.
  return (currentIndex + 1..lastIndex)
    .asSequence()
    .map { index -> index to this[index] }
    .firstOrNull { (_, item) -> item.isFocusable }
}
