/*
 * Filters a stream of pointer events down to one event type and hands each match, together with
 * its scope, to a callback.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.awaitPointerEvents(
    pass: PointerEventPass,
    eventType: PointerEventType,
    onEvent: (AwaitPointerEventScope, PointerEvent) -> Unit
) {
    // This loop never returns normally and stops only when the awaiting pointer-input coroutine is
    // cancelled.
    while (true) {
        val event = awaitPointerEvent(pass)
        if (event.type == eventType) {
            onEvent(this, event)
        }
    }
}
