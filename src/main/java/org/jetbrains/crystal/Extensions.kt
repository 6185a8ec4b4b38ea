/*
 * Requests keyboard input mode only when the manager is not already in it.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager

fun InputModeManager.ensureKeyboardInputMode() {
    if (inputMode != InputMode.Keyboard) requestInputMode(InputMode.Keyboard)
}
