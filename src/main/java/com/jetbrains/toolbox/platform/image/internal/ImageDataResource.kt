/*
 * Wraps already-loaded ImageData as an ImageResource that returns the same data for either theme.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource

import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
data class ImageDataResource(val imageData: ImageData) : ImageResource {

  override fun readImageData(isDark: Boolean): ImageData = imageData
}
