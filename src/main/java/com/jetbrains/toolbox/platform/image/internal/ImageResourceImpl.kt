package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.resource.ResourceReader

import org.jetbrains.annotations.Nullable

internal data class ImageResourceImpl(
  private val reader: ResourceReader,
  private val resourcePath: String,
  private val allowTint: Boolean,
) : ImageResource {
  @Nullable
  override fun readImageData(isDark: Boolean): ImageData? {
    // isDark is not forwarded, so both themes read the same path.
    return readImageData(reader, resourcePath, allowTint)
  }
}
