/*
 * Pairs a measured child with its placement, giving it a z index and a hit test for the current
 * drag point.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset

internal class Reorderable(
    val position: IntOffset,
    val placeable: Placeable
) {
    val zIndex = if (placeable.isDragged()) 1f else 0f

    /**
     * Dragged or non-reorderable children never match; for others, at (0,0), 100×50 with blind
     * zone 10, the accepted range is x 10..100 and y 10..50.
     */
    fun containsDragPoint(dragPointOffset: Offset): Boolean =
        if (placeable.isReorderable() && !placeable.isDragged()) {
            val dragPoint = dragPointOffset.toIntOffset()
            val blindZoneSize = placeable.blindZoneSize
            val blindZone = IntOffset(blindZoneSize, blindZoneSize)
            val startPoint = position + blindZone
            val endPoint = IntOffset(
                startPoint.x + placeable.width,
                startPoint.y + placeable.height
            ) - blindZone
            dragPoint.x in startPoint.x..endPoint.x && dragPoint.y in startPoint.y..endPoint.y
        } else false
}
