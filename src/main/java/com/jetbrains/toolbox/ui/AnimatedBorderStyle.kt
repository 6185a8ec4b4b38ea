/*
 * Enumerates two border styles, Dynamic and Symmetrical, with no data or behavior.
 */
package com.jetbrains.toolbox.ui

enum class AnimatedBorderStyle {
  Dynamic, Symmetrical
}
