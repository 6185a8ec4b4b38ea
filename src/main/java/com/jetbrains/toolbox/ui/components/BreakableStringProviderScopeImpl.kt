/*
 * Wraps each given string with breakable() and exposes the results, in order, as this scope's
 * StringValues.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.ui.breakable

internal class BreakableStringProviderScopeImpl(vararg strings: String) : BreakableStringProviderScope {
  override val breakableStrings: StringValues = StringValues(strings.toList().map { it.breakable() })
}
