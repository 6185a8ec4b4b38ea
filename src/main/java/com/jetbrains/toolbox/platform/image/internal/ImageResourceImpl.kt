/*
 * Reads image bytes through a ResourceReader in two ways: by an exact path whose extension picks
 * the type, or by a base name tried first with a theme suffix and then without one.
 * ImageResourceImpl uses the exact-path read and ignores the theme flag.
 */
@file:ApiStatus.Internal

package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.resource.ResourceReader

import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nullable
import com.jetbrains.toolbox.platform.image.ImageType

internal data class ImageResourceImpl(
  private val reader: ResourceReader,
  private val resourcePath: String,
  private val allowTint: Boolean,
) : ImageResource {
  @Nullable
  override fun readImageData(isDark: Boolean): ImageData? {
    return reader.readImageData(resourcePath, allowTint)
  }
}

private fun themeSuffix(isDark: Boolean) : String {
  return if (isDark) "_dark" else "_light"
}

val ImageType.fileExtension : String
  get() = when (this) {
    ImageType.SVG -> ".svg"
    ImageType.PNG -> ".png"
  }

// Tries the theme-specific resource first, then falls back to the unsuffixed one.
internal fun ResourceReader.readImageData(resourceName: String, isDark: Boolean, type: ImageType, allowTint: Boolean) : ImageData? {
  // For example, "icons/app" with isDark true and SVG reads icons/app_dark.svg, then
  // icons/app.svg, and otherwise returns null.
  val bytes = readBytes(resourceName + themeSuffix(isDark) + type.fileExtension) ?: readBytes(resourceName + type.fileExtension) ?: return null
  return ImageData(bytes, type, allowTint)
}

private fun imageDataType(resourcePath: String) : ImageType {
  return when {
    // Matching is case-sensitive, so a path ending in .SVG throws.
    resourcePath.endsWith(".svg") -> ImageType.SVG
    resourcePath.endsWith(".png") -> ImageType.PNG
    else -> throw IllegalArgumentException("Unknown resource type by $resourcePath")
  }
}

internal fun ResourceReader.readImageData(resourcePath: String, allowTint: Boolean) : ImageData? {
  // The type is resolved before reading, so an unknown extension throws even when the file exists.
  val imageType = imageDataType(resourcePath)
  val bytes = readBytes(resourcePath) ?: return null
  return ImageData(bytes, imageType, allowTint)
}
