/*
 * Source of image bytes chosen by light or dark theme, where null means nothing could be read.
 */
package com.jetbrains.toolbox.platform.image

import com.jetbrains.toolbox.platform.image.internal.ImageData

import org.jetbrains.annotations.ApiStatus

@ApiStatus.NonExtendable
interface ImageResource {
  @ApiStatus.Internal
  fun readImageData(isDark: Boolean): ImageData?
}
