/*
 * Registers shortcuts with a key event handler and also records each one in a caller-supplied
 * list, so that list holds every shortcut added through this scope.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope(
    private val keyEventHandler: KeyEventHandler,
    private val addedShortcuts: MutableList<Shortcut>,
) {

    fun addShortcut(key: Key, onPreviewEvent: Boolean, action: () -> Unit) {
        addShortcut(Hotkey(key.nativeKeyCode), onPreviewEvent, action)
    }

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        // Wraps the Unit action so that it always returns true.
        val shortcut = Shortcut(hotkey, onPreviewEvent) {
            action()
            true
        }
        keyEventHandler.addShortcut(shortcut)
        addedShortcuts.add(shortcut)
    }
}
