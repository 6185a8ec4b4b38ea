/*
 * Holds the size, starting position and offsets of a dragged item, and derives the point that hit
 * tests use.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset

internal data class DragTargetState(
    private var height: Int = 0,
    private var width: Int = 0,
    private var initialPosition: Offset = Offset.Zero,
    val dragOffset: Offset = Offset.Zero,
    private val innerPointerOffset: Offset = Offset.Zero,
    val dragDirection: DragDirection = DragDirection.None,
) {
    /**
     * Computed once from the constructor values: start (10,20) plus drag (0,50) plus pointer (5,5)
     * gives (15,75).
     */
    val dragPointOffset = initialPosition + dragOffset + innerPointerOffset
}
