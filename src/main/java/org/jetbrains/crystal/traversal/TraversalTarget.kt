/*
 * Turns a composable into a focus target that is registered with the ambient traversal context and
 * can restore its saved focus. A TraversalTargetState per node holds the FocusRequester and the
 * live focus flag, and the context gets this state on enter and drops it on dispose. Focus changes
 * update that state and, while tracking is on, a saveable flag that drives a one-time refocus in
 * keyboard mode.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalInputModeManager

/**
 * A modifier that adds a traversal target to the node.
 *
 * @param rememberFocusedState `true` to remember the focused state between navigation.
 *
 * @param stopTrackingFocusOnClick `true` to stop tracking the focused state on click.
 * It has no effect with [rememberFocusedState] set to `false`.
 */
fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false,
): Modifier = composed {
    // Saveable, so the last focus survives recreation; it is written only while tracking is
    // enabled.
    var isFocusedState by rememberSaveable { mutableStateOf(false) }
    // Starts false, so focus events that arrive before the launched restore finishes cannot
    // overwrite the saved flag; it resets whenever rememberFocusedState changes.
    var isFocusTrackingEnabled by remember(rememberFocusedState) { mutableStateOf(false) }
    val traversalTargetState = remember { TraversalTargetState() }
    val traversalContext = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current

    // Keyed on the context version, so a version change removes this target and adds it again.
    DisposableEffect(traversalContext.version) {
        traversalContext.addTarget(traversalTargetState)
        onDispose { traversalContext.removeTarget(traversalTargetState) }
    }

    LaunchedEffect(rememberFocusedState) {
        // Restore the remembered focus when navigating with the keyboard, then start tracking.
        if (rememberFocusedState && isFocusedState && inputModeManager.inputMode == InputMode.Keyboard) {
            traversalTargetState.focusRequester.requestFocus()
        }
        isFocusTrackingEnabled = true
    }

    this
        .then(
            if (rememberFocusedState && stopTrackingFocusOnClick) {
                Modifier
                    .onPreviewKeyEvent {
                        // Any key event resumes tracking; returning false leaves the event
                        // unconsumed.
                        isFocusTrackingEnabled = true
                        false
                    }
                    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                        // The Initial pass sees the press before child nodes, so focus changes
                        // caused by the click are not saved.
                        isFocusTrackingEnabled = false
                    }
            } else {
                Modifier
            }
        )
        .onFocusChanged {
            // hasFocus makes focus held by a descendant count as focused too.
            traversalTargetState.isFocused = it.isFocused || it.hasFocus
            if (rememberFocusedState && isFocusTrackingEnabled) {
                isFocusedState = traversalTargetState.isFocused
            }
        }
        .focusRequester(traversalTargetState.focusRequester)
}
