/*
 * Supported image formats, whose ordinal order is part of the serialized form.
 */
package com.jetbrains.toolbox.platform.image

enum class ImageType {
  SVG,
  PNG
}
