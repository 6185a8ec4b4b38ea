/*
 * Tracks one drag-to-reorder gesture: start seeds the state with the pointer offset, drag adds up
 * movement and direction, and end reports fromIndex and toIndex through onReorder before clearing
 * everything. Every call does nothing when enabled is false.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

internal class ReorderingContextImpl(
    override val enabled: Boolean,
    private val onReorder: (Int, Int) -> Unit
) : ReorderingContext {
    /**
     * the target to drag
     */
    var dragTargetReorderable: Reorderable? = null

    /**
     * drag target actual state: offset change as well as the drag direction
     */
    var dragTargetState: DragTargetState by mutableStateOf(DragTargetState())


    /**
     * drag direction: Up, Down, or None
     */
    override val dragDirection: DragDirection
        get() = dragTargetState.dragDirection

    /**
     * to record the initial drag offset
     */
    override fun start(pointerOffset: Offset) {
        if (enabled) {
            // Replaces the whole state instead of copying it, so offset and direction left from an
            // earlier gesture are dropped.
            dragTargetState = DragTargetState(innerPointerOffset = pointerOffset)
        }
    }

    /**
     * update the dragging item offset
     */
    override fun drag(dragAmount: Offset) {
        if (enabled) {
            // Offsets add up across calls, and the sign of y picks Down or Up; a purely sideways
            // step such as (3, 0) keeps the current direction, and (0, 0) sets None.
            dragTargetState = dragTargetState.copy(
                dragOffset = dragTargetState.dragOffset + dragAmount,
                dragDirection =
                    if (dragAmount.y > 0) DragDirection.Down
                    else if (dragAmount.y < 0) DragDirection.Up
                    else if(dragAmount.x != 0f) dragDirection
                    else DragDirection.None
            )
        }
    }

    override fun end() {
        if (enabled) {
            // Both indices must have left -1 and differ, so dropping an item on its own slot
            // reports nothing.
            if (fromIndex > -1 && toIndex > -1 && fromIndex != toIndex) {
                onReorder(fromIndex, toIndex)

            }
            // Runs even when nothing was reported, so the next start begins clean.
            reset()
        }
    }

    /**
     * -1 means no index yet, which end checks for.
     */
    var fromIndex = -1
    var toIndex = -1

    private fun reset() {
        fromIndex = -1
        toIndex = -1
        dragTargetReorderable = null
        dragTargetState = DragTargetState()
    }
}
