/*
 * Describes what an empty environments view shows: an optional image with its width and height,
 * and a localized description, with 64 by 64 as the default size.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.ui.images.Image

data class NoEnvironmentsContent(
  val icon: Icon?,
  val description: LocalizableString,
) {
  data class Icon(
    val icon: Image,
    val size: IconSize,
  )

  data class IconSize(
    val width: Int,
    val height: Int,
  ) {
    companion object {
      val Default: IconSize = IconSize(
        64, 64
      )
    }
  }
}
