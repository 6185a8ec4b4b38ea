/*
 * Makes a Navigator available to composition and sends a window back to Main when one of its
 * exceptions occurs.
 */
package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.window.WindowExceptionHandler

val LocalNavigator = compositionLocalOf<Navigator> {
  error("Navigator not set")
}

fun resetNavigatorExceptionHandler(navigator: Navigator) = WindowExceptionHandler {
  navigator.navigate(Screen.Main)
  // The exception is rethrown after navigating, so it still propagates.
  throw it
}
