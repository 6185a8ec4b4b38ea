package com.jetbrains.toolbox.tools.model

import okio.Path

/**
 * Represents an application detected on the machine.
 */
data class DetectedToolInstance(
  val installationDirectory: Path,
  val productInfo: ProductInfo,
  val iconPath: Path?,
) {
  /**
   * Empty holder for factory functions declared as extensions elsewhere.
   */
  object Factory
}
