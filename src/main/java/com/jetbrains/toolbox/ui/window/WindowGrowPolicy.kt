package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize

/**
 * Decides which axes a window grows along, and by how much.
 */
interface WindowGrowPolicy {
  val isHorizontal: Boolean
  val isVertical: Boolean

  /**
   * Computes the offset by which the window size should be updated.
   */
  fun calcOffset(size: DpSize, minSize: DpSize): DpSize
}
