/*
 * Clears keyboard focus from the whole focus tree whenever the modified element receives a tap or
 * click.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

fun Modifier.focusClearer(): Modifier = composed {
    val focusManager = LocalFocusManager.current

    // The Unit key means the tap detector is never restarted.
    pointerInput(Unit) {
        detectTapGestures {
            focusManager.clearFocus()
        }
    }
}
