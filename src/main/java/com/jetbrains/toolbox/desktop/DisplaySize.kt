/*
 * Holds a display's bounds, which may be null, and its insets.
 */
package com.jetbrains.toolbox.desktop

import java.awt.Insets
import java.awt.Rectangle

data class DisplaySize(
  val bounds: Rectangle?,
  val insets: Insets
)
