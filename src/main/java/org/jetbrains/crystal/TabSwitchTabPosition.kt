/*
 * Describes one tab's horizontal span in Dp by its left edge and width. The right edge is derived,
 * and equality, hashing and text form use only left and width.
 */
package org.jetbrains.crystal

import androidx.compose.ui.unit.Dp

internal class TabSwitchTabPosition(val left: Dp, val width: Dp) {

    val right: Dp get() = left + width

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TabSwitchTabPosition) return false

        if (left != other.left) return false
        if (width != other.width) return false

        return true
    }

    override fun hashCode(): Int {
        var result = left.hashCode()
        result = 31 * result + width.hashCode()
        return result
    }

    override fun toString(): String =
        "TabPosition(left=$left, right=${left + width}, width=$width)"
}
