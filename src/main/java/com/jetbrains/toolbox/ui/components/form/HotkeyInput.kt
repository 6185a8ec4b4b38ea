/*
 * Provides a Compose input that records a key combination instead of typed text. HotkeyInput
 * intercepts every key event and passes the AWT event to convertToShortcut, which builds a
 * "+"-joined string such as "Ctrl+Shift+A". The string is reported through onValueChange on
 * key-down and shown via beautifyShortcut, which on macOS swaps names for symbols.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.animation.animateContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LocalI18n

import java.awt.event.KeyEvent

import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultTween

@Composable
fun HotkeyInput(
  value: String,
  onValueChange: (String) -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  readOnly: Boolean = false,
  label: String? = null,
  isErrorValue: Boolean = false) {
  val i18n = LocalI18n.current
  // Holds the combination being pressed; keying remember on value resets it whenever the caller
  // supplies a new shortcut.
  var state by remember(value) { mutableStateOf(value) }

  Field(modifier = Modifier.animateContentSize(animationSpec = defaultTween()),
        trailingAction = {
          FastFadeInOut(value.isNotEmpty()) {
            Link(i18n.tr("Remove"), onClick = { onValueChange("") })
          }
        }) {
    val beautifiedState = beautifyShortcut(state)
    // The cursor is pinned to the end of the displayed text.
    Input(value = TextFieldValue(beautifiedState, TextRange(beautifiedState.length)),
          modifier = modifier
            .onPreviewKeyEvent {
              val nativeKeyEvent = it.awtEventOrNull
              if (nativeKeyEvent != null) {
                state = convertToShortcut(nativeKeyEvent)
                // A press of only modifiers updates the display but is not reported; a character
                // or action key on key-down commits it.
                if (it.type == KeyEventType.KeyDown && (nativeKeyEvent.isActionKey || nativeKeyEvent.keyChar != KeyEvent.CHAR_UNDEFINED)) {
                  onValueChange.invoke(state)
                }
                // When the event yields no keys, the display falls back to the last committed
                // value.
                if (state.isEmpty()) {
                  state = value
                }
              }
              // Consume every key event so it is never typed into the field
              true
            },
          onValueChange = {},
          enabled = enabled,
          readOnly = readOnly,
          isError = isErrorValue,
          label = label)
  }
}

fun convertToShortcut(e: KeyEvent): String {
  val keys = mutableListOf<String>()

  // Modifier order differs per platform, and AltGr is only checked outside macOS.
  if (OS.isMac()) {
    if (e.isControlDown) {
      keys.add("Ctrl")
    }

    if (e.isAltDown) {
      keys.add("Alt")
    }

    if (e.isShiftDown) {
      keys.add("Shift")
    }

    if (e.isMetaDown) {
      keys.add("Win")
    }
  } else {
    if (e.isControlDown) {
      keys.add("Ctrl")
    }

    if (e.isMetaDown) {
      keys.add("Win")
    }

    if (e.isShiftDown) {
      keys.add("Shift")
    }

    if (e.isAltDown) {
      keys.add("Alt")
    }

    if (e.isAltGraphDown) {
      keys.add("AltGr")
    }
  }

  if (e.keyChar != KeyEvent.CHAR_UNDEFINED) {
    // Uses keyCode rather than keyChar, so Ctrl+Shift+a gives VK_A (65), 'A', and the result
    // "Ctrl+Shift+A".
    val c = e.keyCode.toChar()
    keys.add(when {
      // Numpad keys and the operators up to VK_DIVIDE take their AWT display names.
      e.keyCode in KeyEvent.VK_NUMPAD0..KeyEvent.VK_DIVIDE -> KeyEvent.getKeyText(e.keyCode)
      c.isLetter() -> c.uppercaseChar().toString()
      c == KeyEvent.VK_ESCAPE.toChar() -> "Escape"
      c == KeyEvent.VK_TAB.toChar() -> "Tab"
      c == KeyEvent.VK_BACK_SPACE.toChar() -> "Backspace"
      c == KeyEvent.VK_ENTER.toChar() -> "Enter"
      c == KeyEvent.VK_DELETE.toChar() -> "Delete"
      else -> "$c"
    })
  } else if (e.isActionKey) {
    // Keys without a character, such as function or arrow keys, use the AWT key name.
    keys.add(KeyEvent.getKeyText(e.keyCode))
  }

  return keys.joinToString("+")
}

@Composable
private fun beautifyShortcut(value: String): String {
  if (value.isEmpty()) return value
  if (!OS.isMac()) return value

  // Separators are removed first, so "Ctrl+Shift+A" becomes "⌃⇧A".
  return value
    .replace("+", "")
    .replace("Win", "⌘")
    .replace("Tab", "⇥")
    .replace("Shift", "⇧")
    .replace("CapsLock", "⇪")
    .replace("Ctrl", "⌃")
    .replace("Alt", "⌥")
    .replace("Backspace", "⌫")
    .replace("Escape", "⎋")
    .replace("Left", "←")
    .replace("Up", "↑")
    .replace("Right", "→")
    .replace("Down", "↓")
}
