/*
 * Binds a hotkey to an action that returns a Boolean; its text form is the hotkey's.
 */
package org.jetbrains.crystal

import org.jetbrains.crystal.input.Hotkey

class Shortcut(val hotkey: Hotkey, val isOnPreviewEvent: Boolean, val action: () -> Boolean) {
    override fun toString(): String = hotkey.toString()
}
