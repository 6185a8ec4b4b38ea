package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

/**
 * Depicts a nested tool for Application Actions.
 */
data class ChildTool(
  /**
   * The visible content that the user interprets this menu item.
   */
  val title: String,
  val icon: ImageId?,
  /**
   * The executable that will be launched.
   */
  val executable: Path,
  /**
   * Additional arguments provided to the [executable]
   */
  val arguments: List<String>,
)
