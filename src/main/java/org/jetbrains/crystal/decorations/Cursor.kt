/*
 * Shows the given pointer icon on hover when enabled, and otherwise returns the modifier
 * unchanged.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

fun Modifier.cursor(pointerIcon: PointerIcon, enabled: Boolean = true) = when {
    enabled -> pointerHoverIcon(pointerIcon)
    else -> this
}
