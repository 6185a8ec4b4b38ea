/*
 * Lets breakableStringProvider content read all candidate strings, not only the first one passed
 * in.
 */
package com.jetbrains.toolbox.ui.components

interface BreakableStringProviderScope {
  val breakableStrings: StringValues
}
