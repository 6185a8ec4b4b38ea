/*
 * Shows a rich tooltip row with the optional text, then every given hotkey joined with slashes as
 * secondary text, both aligned on one baseline.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun HotkeyTooltip(tooltip: String?, vararg hotkeys: Hotkey) = RichTooltip {
    HorizontalZebra(1.unit) {
        // A weight with fill set to false lets the text shrink to leave room for the hotkeys, but
        // never stretch.
        if (tooltip != null) Text(tooltip, Modifier.alignByBaseline().weight(1f, false))
        SecondaryText(hotkeys.joinToString("/") { it.toString() }, Modifier.alignByBaseline())
    }
}
