package org.jetbrains.crystal.dragAndDrop

import androidx.compose.ui.geometry.Offset

/**
 * Reordering context for change order by dragging reorderable items.
 */
interface ReorderingContext {
    /**
     * Can the reordering context change order by dragging reorderable items.
     */
    val enabled: Boolean

    /**
     * Direction of the drag currently in progress.
     */
    val dragDirection: DragDirection

    /**
     * Drag lifecycle: start once, then drag for each move, then end.
     */
    fun start(offset: Offset)

    fun drag(offset: Offset)

    fun end()
}
