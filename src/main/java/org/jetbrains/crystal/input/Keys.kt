package org.jetbrains.crystal.input

import org.jetbrains.skiko.hostOs
import java.awt.event.KeyEvent

/**
 * The shortcut modifier of the platform: Command on macOS, Control elsewhere.
 */
val CONTROL_OR_META: Int = if (hostOs.isMacOS) KeyEvent.VK_META else KeyEvent.VK_CONTROL

/**
 * AWT key code of the digit key [digit] (0..9) on the main keyboard row.
 */
fun VK(digit: Int): Int {
    require(digit in 0..9) { "Not a digit key: $digit" }
    return KeyEvent.VK_0 + digit
}
