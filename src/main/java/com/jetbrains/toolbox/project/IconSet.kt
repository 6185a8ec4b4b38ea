package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.image.PersistentImageIdSerializer
import kotlinx.serialization.Serializable

/**
 * The icon set representing the project icon in both dark and light themes
 */
@Serializable
data class IconSet(
  @Serializable(with = PersistentImageIdSerializer::class)
  val light: ImageId?,
  @Serializable(with = PersistentImageIdSerializer::class)
  val dark: ImageId?
) {
  /**
   * Falls back to the other theme's icon; returns null only when both are null.
   */
  fun getDefault(isDark: Boolean): ImageId? {
    return if (isDark) {
      dark ?: light
    } else {
      light ?: dark
    }
  }

  companion object {
    /**
     * Neither theme has an icon, so getDefault returns null.
     */
    val EMPTY = IconSet(null, null)
  }
}
