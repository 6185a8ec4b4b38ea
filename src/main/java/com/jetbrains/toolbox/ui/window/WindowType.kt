/*
 * Two window kinds: a dialog or a regular window.
 */
package com.jetbrains.toolbox.ui.window

enum class WindowType {
  DIALOG, WINDOW
}
