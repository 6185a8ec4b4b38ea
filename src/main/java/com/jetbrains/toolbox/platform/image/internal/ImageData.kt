/*
 * Raw image bytes with their format and tint flag, where toString reports only the byte count and
 * never the contents.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageType

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ImageData(
  val bytes: ByteArray,
  val type: ImageType,
  val allowTint: Boolean = true
) {

  override fun toString(): String {
    return "ImageData(type=$type, size=${bytes.size}, allowTint=$allowTint)"
  }
}
