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
