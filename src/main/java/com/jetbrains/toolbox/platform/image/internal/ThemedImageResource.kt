/*
 * Reads an image resource for a light or dark theme, using either a fixed file type or a fallback
 * between types.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.resource.ResourceReader

internal data class ThemedImageResource(private val reader: ResourceReader, private val resourceName: String, private val imageType: ImageType?, private val allowTint: Boolean) : ImageResource {
  override fun readImageData(isDark: Boolean): ImageData? {
    return if (imageType == null) {
      // Without a type, SVG is tried first and PNG only when that read returns null.
      reader.readImageData(resourceName, isDark, ImageType.SVG, allowTint) ?: reader.readImageData(resourceName, isDark, ImageType.PNG, allowTint)
    } else {
      // A fixed type has no fallback.
      reader.readImageData(resourceName, isDark, imageType, allowTint)

    }
  }
}
