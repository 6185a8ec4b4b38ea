/*
 * Matches only an Enter key press: the event must be key down, and its native key code must equal
 * that of Key.Enter.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

internal object EnterKeyDownPredicate : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent) =
        event.type == KeyEventType.KeyDown &&
                event.key.nativeKeyCode == Key.Enter.nativeKeyCode
}
