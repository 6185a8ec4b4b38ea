package org.jetbrains.crystal.layout

import androidx.compose.ui.Alignment

/**
 * Corners used to position a badge relative to an anchored composable.
 *
 * These values describe where the badge sits relative to the parent’s bounds and can be
 * converted to a Compose [Alignment] for layout composition.
 *
 * @see Alignment
 */
public enum class BadgeAlignment {
    TopStart,    // TopStart of the badge is anchored against the TopStart of the element to be anchored to.
    TopEnd,      // TopEnd of the badge is anchored against the TopEnd of the element to be anchored to.
    BottomStart, // BottomStart of the badge is anchored against the BottomStart of the element to be anchored to.
    BottomEnd;   // BottomEnd of the badge is anchored against the BottomEnd of the element to be anchored to.

    /**
     * Convert this alignment to the corresponding Compose [Alignment].
     *
     * @return Matching [Alignment] value.
     */
    public fun toAlignment(): Alignment = when (this) {
        // Start and End resolve against layout direction in Compose, so TopStart lands at the top
        // right in a right-to-left layout. The when is exhaustive, so any new constant must be
        // mapped here.
        TopStart -> Alignment.TopStart
        TopEnd -> Alignment.TopEnd
        BottomStart -> Alignment.BottomStart
        BottomEnd -> Alignment.BottomEnd
    }
}
