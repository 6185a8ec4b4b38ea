package org.jetbrains.crystal

import androidx.compose.ui.input.key.KeyEvent

/**
 * Both handle methods return true when the event was consumed by a shortcut or processor.
 */
interface KeyEventHandler {

    fun addShortcut(shortcut: Shortcut)
    fun removeShortcut(shortcut: Shortcut)

    /**
     * The processor receives an event and returns if it's handled.
     * If it's handled once - others won't receive it.
     * @see removeUnhandledEventsProcessor
     */
    fun addUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)
    fun removeUnhandledEventsProcessor(processor: (KeyEvent) -> Boolean)

    fun handlePreviewKeyEvent(keyEvent: KeyEvent): Boolean
    fun handleKeyEvent(keyEvent: KeyEvent): Boolean
}
