package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Provides different strings to try.
 *
 * The string provider can be useful when a ui element dislike big text, and we'd like to shorten it.
 */
@Composable
fun breakableStringProvider(vararg strings: String, content: @Composable BreakableStringProviderScope.(breakableString: String) -> Unit) {
  // Keyed on strings, so the scope is rebuilt whenever that key changes.
  val scope = remember(strings) {
    BreakableStringProviderScopeImpl(*strings)
  }
  // Content gets component1() of the strings as its argument and the scope as receiver.
  scope.content(scope.breakableStrings.component1())
}
