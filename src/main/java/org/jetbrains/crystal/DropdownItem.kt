package org.jetbrains.crystal

import androidx.compose.material.ElevationOverlay
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * One entry of a [Dropdown]: menus use [MenuItem], selects use [ISelectItem].
 */
interface DropdownItem {
    val enabled: Boolean
    /** Shown but not chosen: dimmed less than a disabled item. */
    val readOnly: Boolean
    /** Destructive entry, drawn in the menu style's unsafe colours. */
    val unsafe: Boolean
    val tooltip: String?
    /** Text announced for the item instead of its merged content. */
    val accessibleContent: String?
    val testTag: String?
    /** Draws the item; the flag tells whether it is the selected one. */
    val content: @Composable (Boolean) -> Unit

    /** Only enabled, writable items react to clicks. */
    val clickable: Boolean get() = enabled && !readOnly
}

/**
 * Popups keep their own background colour: no elevation tint is laid over it in dark mode.
 */
object DropdownElevationOverlay : ElevationOverlay {
    @Composable
    override fun apply(color: Color, elevation: Dp): Color = color
}
