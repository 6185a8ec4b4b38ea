/*
 * Forwards pointer enter, exit and move events over the modified element to optional callbacks,
 * each a no-op by default.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent

fun Modifier.hoverable(
    onEnter: () -> Unit = {},
    onExit: () -> Unit = {},
    onMove: (Offset) -> Unit = {},
) = this
    .onPointerEvent(PointerEventType.Move) {
        // Only the first pointer change's position is reported, relative to the element.
        onMove(it.changes.first().position)
    }
    .onPointerEvent(PointerEventType.Enter) { onEnter() }
    .onPointerEvent(PointerEventType.Exit) { onExit() }
