/*
 * Lays out reorderable children top to bottom with SubcomposeLayout and lets the focused child
 * move one step up or down through hotkeys. On each measure pass it finds the dragged child and
 * takes it out of the stack. It puts a bordered placeholder of the same size at the current target
 * index, then places the dragged child at its start position plus the drag offset. The shared
 * context carries fromIndex, toIndex and the drag target state between passes, and the placement
 * step updates toIndex. reorderablesList is rebuilt on every measure and read by the shortcut
 * handlers.
 */
package org.jetbrains.crystal.dragAndDrop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.modifier.modifierLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toOffset
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.input.CONTROL_OR_META
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.theme.CrystalPalette
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Ctrl/Cmd + Shift (16) + Up arrow (38)
val DragUp = Hotkey(listOf(CONTROL_OR_META, 16), 38)
// Ctrl/Cmd + Shift (16) + Down arrow (40)
private val DragDown = Hotkey(listOf(CONTROL_OR_META, 16), 40)

@Composable
fun ReorderableColumn(
    onReorder: (fromIndex: Int, toIndex: Int) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // The context is rebuilt when enabled changes, so any fromIndex/toIndex state from an ongoing
    // drag is dropped.
    val context = remember(enabled) { ReorderingContextImpl(enabled, onReorder) }
    // Holds the slots from the latest measure pass, including the placeholder while a drag is
    // active.
    val reorderablesList = remember { mutableListOf<Reorderable>() }

    DisposableShortcutSubscription(enabled) {
        if (enabled) {
            addShortcut(DragDown, onPreviewEvent = true) {
                // Focus is read from each placeable's parent data, and -1 means no child is
                // focused, so nothing is reordered.
                val fromIndex = reorderablesList.indexOfFirst { it.placeable.hasFocus }
                if (fromIndex > -1) {
                    // Clamped to the last slot; for three items with the last focused, the move
                    // from 2 to min(3, 2)=2 is skipped.
                    val toIndex = min(fromIndex + 1, reorderablesList.lastIndex)
                    if (fromIndex != toIndex) {
                        onReorder(fromIndex, toIndex)
                    }
                }
            }
            addShortcut(DragUp, onPreviewEvent = true) {
                val fromIndex = reorderablesList.indexOfFirst { it.placeable.hasFocus }
                if (fromIndex > -1) {
                    // With the first item focused, the move from 0 to max(-1, 0)=0 is skipped.
                    val toIndex = max(fromIndex - 1, 0)
                    if (fromIndex != toIndex) {
                        onReorder(fromIndex, toIndex)
                    }
                }
            }
        }
    }

    Column {
        SubcomposeLayout(
            modifier = modifier.modifierLocalProvider(
                ModifierLocalReorderingContext
            ) { context }
        ) { constraints ->
            val placeablesList = subcompose("dragAndDropArea") {
                content()
            }.map {
                // Every child is measured with the column's own constraints, and any child without
                // ReorderableTargetState parent data raises an error.
                it.measure(constraints).apply {
                    if (!isReorderable()) {
                        error("Found non-reorderable items in the reorderable column")
                    }
                }
            }.toMutableList()

            // Only the first child marked as dragged is treated as the drag target.
            val dragTargetIndex = placeablesList.indexOfFirst { it.isDragged() }

            val dragTargetReorderable =
                if (dragTargetIndex > -1) {
                    context.fromIndex = dragTargetIndex
                    // -1 marks a fresh drag, so toIndex starts at the source slot once and later
                    // passes keep the slot chosen during placement.
                    if (context.toIndex == -1) {
                        context.toIndex = dragTargetIndex
                    }

                    // The start offset is the sum of the heights above; with heights 40 and 60 and
                    // the drag at index 2, y is 100.
                    val y = placeablesList.subList(0, dragTargetIndex).sumOf { it.height }
                    val dragTargetPosition = IntOffset(0, y)
                    val dragTargetPlaceable = placeablesList.removeAt(dragTargetIndex)

                    context.dragTargetState = context.dragTargetState.copy(
                        height = dragTargetPlaceable.height,
                        width = dragTargetPlaceable.width,
                        initialPosition = dragTargetPosition.toOffset()
                    )

                    // Placeholder marking where the dragged item will be dropped
                    val dropTargetPlaceable = subcompose("dropTarget") {
                        DropTarget(dragTargetPlaceable)
                    }[0].measure(constraints)

                    // Removing the dragged child shortened the list, so toIndex is clamped to stay
                    // a valid insertion index.
                    if (context.toIndex > placeablesList.size) {
                        context.toIndex = placeablesList.size
                    }
                    placeablesList.add(context.toIndex, dropTargetPlaceable)

                    // The position is rounded from the floating drag offset.
                    Reorderable(
                        position = dragTargetPosition + context.dragTargetState.dragOffset.toIntOffset(),
                        placeable = dragTargetPlaceable,
                    )
                } else {
                    null
                }

            context.dragTargetReorderable = dragTargetReorderable

            // Slots stack vertically from the top, with x always 0.
            var nextReorderablePosition = IntOffset.Zero
            reorderablesList.clear()
            reorderablesList += placeablesList.map { placeable ->
                Reorderable(
                    position = nextReorderablePosition,
                    placeable = placeable
                ).also {
                    nextReorderablePosition += IntOffset(0, placeable.height)
                }
            }

            // The width is the widest child and the height is the sum of all heights.
            val maxLayoutSize = reorderablesList.fold(IntSize.Zero) { acc, reorderable ->
                IntSize(
                    width = max(acc.width, reorderable.placeable.width),
                    height = acc.height + reorderable.placeable.height
                )
            }

            layout(maxLayoutSize.width, maxLayoutSize.height) {
                reorderablesList.forEachIndexed { i, reorderable ->
                    if (reorderable.containsDragPoint(context.dragTargetState.dragPointOffset)) {
                        context.toIndex = i
                    }

                    reorderable.placeable.placeRelative(reorderable.position, reorderable.zIndex)
                }
                // Placed after the stacked slots so it goes last in placement order.
                context.dragTargetReorderable?.let {
                    it.placeable.placeRelative(it.position, it.zIndex)
                }
            }
        }
    }
}

@Composable
private fun DropTarget(placeable: Placeable) {
    val density = LocalDensity.current.density
    // Half the blind zone, converted from pixels; a 200x40 px child at density 2 gets 10 / 2 / 2 =
    // 2.5 dp.
    val borderSize = (placeable.blindZoneSize / density / 2).dp
    Spacer(
        Modifier.size(
            width = (placeable.width / density).dp,
            height = (placeable.height / density).dp
        ).border(borderSize, CrystalPalette.General.hover.current)
    )
}

/**
 * Integer division of the shorter side, so 200x40 gives 10.
 */
val Placeable.blindZoneSize: Int
    get() = minOf(this.width, this.height) / 4

fun Placeable.isReorderable() = this.parentData is ReorderableTargetState
fun Placeable.isDragged() = (this.parentData as? ReorderableTargetState)?.isDragged ?: false
val Placeable.hasFocus: Boolean
    get() = (this.parentData as? ReorderableTargetState)?.hasFocus ?: false

/**
 * Each axis is rounded to the nearest integer, so (1.5, -0.4) becomes (2, 0).
 */
fun Offset.toIntOffset() = IntOffset(x.roundToInt(), y.roundToInt())
