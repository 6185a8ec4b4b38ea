/*
 * Enumerates the five kinds of source an event can be attributed to.
 */
package org.jetbrains.crystal

enum class EventGenerator {
    Mouse, Keyboard, Hotkey, UserInput, WindowFocus
}
