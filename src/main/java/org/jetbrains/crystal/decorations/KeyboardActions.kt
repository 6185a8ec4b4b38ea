/*
 * Makes the modified element focusable, requests focus for it once on entering composition, and
 * maps key presses to callbacks: Enter without Shift runs onEnter, and Escape runs onEscape. A
 * matched key with a non-null callback calls freeFocus on the requester, runs the callback and
 * consumes the event. Every other event returns false.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true,
): Modifier = composed {
    // remember keeps one requester across recompositions, so the effect and the focusRequester
    // modifier share the same instance.
    val focusRequester = remember { FocusRequester() }

    // The Unit key makes the focus request run only on first composition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    focusRequester(focusRequester)
        .focusable(enabled)
        .onKeyEvent { event ->
            if (event.type == KeyEventType.KeyDown) {
                // Shift+Enter is deliberately not matched, so it passes on unconsumed.
                if (event.key.nativeKeyCode == Key.Enter.nativeKeyCode && !event.isShiftPressed) {
                    // With onEnter null, Enter falls through to the Escape check and ends up
                    // returning false.
                    onEnter?.let {
                        focusRequester.freeFocus()
                        it.invoke()
                        return@onKeyEvent true
                    }
                }

                if (event.key.nativeKeyCode == Key.Escape.nativeKeyCode) {
                    onEscape?.let {
                        focusRequester.freeFocus()
                        it.invoke()
                        return@onKeyEvent true
                    }
                }
            }
            false
        }
}
