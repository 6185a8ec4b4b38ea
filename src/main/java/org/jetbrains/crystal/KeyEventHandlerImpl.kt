/*
 * Dispatches key-down events to shortcuts and, failing those, to fallback processors; other event
 * types return false. Preview events try only preview shortcuts, and regular events try only
 * non-preview ones before the processors.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

class KeyEventHandlerImpl : KeyEventHandler {

    private val shortcuts = mutableListOf<Shortcut>()
    private val unhandledEventsProcessors = mutableListOf<(KeyEvent) -> Boolean>()
    override fun addShortcut(shortcut: Shortcut) {
        // all latter shortcuts have priority
        shortcuts.add(0, shortcut)
    }

    override fun removeShortcut(shortcut: Shortcut) {
        // Removes only the first equal entry, so a shortcut added twice stays registered once.
        shortcuts.remove(shortcut)
    }

    override fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.add(processor)
    }

    override fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean) {
        unhandledEventsProcessors.remove(processor)
    }

    override fun handlePreviewKeyEvent(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return iterateShortcuts {
            it.hotkey.matches(keyEvent) && it.isOnPreviewEvent
        }
    }

    override fun handleKeyEvent(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) return false

        // Processors run in the order added and stop at the first that returns true.
        return iterateShortcuts {
            it.hotkey.matches(keyEvent) && !it.isOnPreviewEvent
        } || unhandledEventsProcessors.any { it(keyEvent) }
    }

    private fun iterateShortcuts(filter: (Shortcut) -> Boolean): Boolean {
        // any stops at the first action that returns true, so the newest matching shortcut wins.
        return shortcuts.filter(filter)
            .ifEmpty { return false }
            .any { it.action() }
    }
}
