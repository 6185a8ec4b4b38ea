/*
 * Ties keyboard shortcuts to the composition's lifetime. DisposableShortcutSubscription runs the
 * block with a scope that holds the local key handler and a fresh list. On dispose it removes each
 * listed shortcut from that handler. HotkeyEffect binds a hotkey and its aliases to one action,
 * and BoxWithHotkey adds a tooltip showing the hotkey.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.input.Hotkey

@Composable
fun DisposableShortcutSubscription(
    vararg input: Any?,
    block: ShortcutSubscriptionScope.() -> Unit
) {
    val shortcutsHandler = LocalKeyEventHandler.current
    // The whole argument array is used as a single effect key
    DisposableEffect(input) {
        val shortcuts = mutableListOf<Shortcut>()
        ShortcutSubscriptionScope(shortcutsHandler, shortcuts).block()

        onDispose {
            shortcuts.forEach {
                shortcutsHandler.removeShortcut(it)
            }
        }
    }
}

@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    // A changed hotkey disposes the old registrations before the primary key and every alias are
    // added again.
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey, action = action)
        for (alias in hotkey.aliases) {
            addShortcut(alias, action = action)
        }
    }
}

@Composable
fun BoxWithHotkey(
    hotkey: Hotkey,
    tooltip: String,
    modifier: Modifier = Modifier,
    action: () -> Unit,
    block: @Composable () -> Unit
) {
    TooltipArea(
        modifier = modifier,
        tooltip = { HotkeyTooltip(tooltip = tooltip, hotkeys = arrayOf(hotkey)) }
    ) {
        block()
    }
    HotkeyEffect(hotkey, action)
}
