/*
 * Entry points that turn a ResourceReader into an ImageResource. A full path gives a fixed file
 * whose type comes from its extension, while a bare name plus an ImageType is handed to
 * ThemedImageResource.
 */
package com.jetbrains.toolbox.platform.image

import com.jetbrains.toolbox.platform.image.internal.ImageResourceImpl
import com.jetbrains.toolbox.platform.image.internal.ThemedImageResource
import com.jetbrains.toolbox.platform.resource.ResourceReader

fun ResourceReader.image(resourcePath: String, allowTint: Boolean = true): ImageResource = ImageResourceImpl(this, resourcePath, allowTint)

fun ResourceReader.image(resourceName: String, imageType: ImageType = ImageType.SVG, allowTint: Boolean = true): ImageResource =
  ThemedImageResource(this, resourceName, imageType, allowTint)
