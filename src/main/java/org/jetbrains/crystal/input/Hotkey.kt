/*
 * Describes a keyboard shortcut as a native key code plus AWT modifier codes, matches it against
 * Compose key events and prints it as text. matches compares the event's key code first and then
 * the set of held Alt, Ctrl, Shift and Meta keys, ignoring order; equals and hashCode likewise
 * treat modifiers as unordered. Aliases are stored, but neither matches nor equals looks at them.
 */
package org.jetbrains.crystal.input

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import org.jetbrains.skiko.hostOs
import java.awt.event.KeyEvent as AwtKeyEvent

@Suppress("MemberVisibilityCanBePrivate", "RedundantVisibilityModifier")
public class Hotkey(
    private val modifiers: List<Int>,
    private val key: Int,
    public val aliases: List<Hotkey> = emptyList()
) {
    public constructor(
        modifier: Int,
        key: Int,
        aliases: List<Hotkey> = emptyList()
    ) : this(listOf(modifier), key, aliases)

    public constructor(key: Int) : this(listOf(), key)

    override fun toString(): String = stringify(modifiers, key)

    public fun matches(key: KeyEvent): Boolean {
        // A wrong key returns before any modifier state is read.
        if (this.key != key.key.nativeKeyCode) return false

        val pressedMods = buildList {
            if (key.isAltPressed) add(AwtKeyEvent.VK_ALT)
            if (key.isCtrlPressed) add(AwtKeyEvent.VK_CONTROL)
            if (key.isShiftPressed) add(AwtKeyEvent.VK_SHIFT)
            if (key.isMetaPressed) add(AwtKeyEvent.VK_META)
        }

        // pressed modifiers must be exactly the hotkey's modifiers, in any order
        return pressedMods.containsAll(modifiers) && modifiers.containsAll(pressedMods)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        // Equal size plus containment make order irrelevant, so [Ctrl, Shift] equals [Shift,
        // Ctrl].
        return if (modifiers.size == other.modifiers.size && modifiers.containsAll(other.modifiers)) {
            key == other.key
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        // Hashing the modifiers as a set gives reordered but equal hotkeys the same hash.
        var result = modifiers.toSet().hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    public companion object {
        public fun stringify(modifiers: List<Int> = emptyList(), key: Int): String {
            // A bare space gets a fixed label instead of the AWT key text.
            if (modifiers.isEmpty() && key == AwtKeyEvent.VK_SPACE) {
                return "Space"
            }
            val buffer = mutableListOf<String>()
            buffer.addAll(modifiers.map { AwtKeyEvent.getKeyText(it) })
            val keyText = AwtKeyEvent.getKeyText(key)
            buffer.add(keyText)

            // Parts are joined with + except on macOS, where they run together, so Ctrl with S
            // prints as Ctrl+S elsewhere.
            return buffer.joinToString(
                "+".takeUnless { hostOs.isMacOS }
                    .orEmpty()
            )
        }
    }
}
