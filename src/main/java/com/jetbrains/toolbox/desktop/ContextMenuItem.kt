/*
 * Immutable pairing of a context menu label with its no-argument action.
 */
package com.jetbrains.toolbox.desktop

data class ContextMenuItem(
  val text: String,
  val action: () -> Unit
)
