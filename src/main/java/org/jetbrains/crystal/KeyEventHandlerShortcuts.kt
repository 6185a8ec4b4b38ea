package org.jetbrains.crystal

import org.jetbrains.crystal.input.Hotkey

/**
 * Adds a [Shortcut] for [hotkey]; [action] returns whether it handled the key.
 */
fun KeyEventHandler.addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Boolean) {
    addShortcut(Shortcut(hotkey, onPreviewEvent, action))
}
