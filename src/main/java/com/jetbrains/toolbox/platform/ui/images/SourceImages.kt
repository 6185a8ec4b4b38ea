/*
 * Helpers that wrap vector graphics or read resource data and decode it into a SourceImage. Both
 * resourceImage overloads return null when readImageData yields nothing, and otherwise return
 * whatever decode produces.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.ui.graphics.vector.ImageVector
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.readImageData
import com.jetbrains.toolbox.platform.resource.ResourceReader
import com.jetbrains.toolbox.platform.ui.images.impl.decode

/**
 * Vector images wrapped this way always allow tinting.
 */
val ImageVector.sourceImage: SourceImage
    get() = SourceImage.VectorSourceImage(this, allowTint = true)

/**
 * Selects the resource by name, theme and type, with SVG as the default type.
 */
fun resourceImage(
    resourceReader: ResourceReader,
    resourceName: String,
    isDark: Boolean,
    imageType: ImageType = ImageType.SVG,
    allowTint: Boolean = true,
): SourceImage? = resourceReader.readImageData(resourceName, isDark, imageType, allowTint)
    ?.decode()

/**
 * Reads from an explicit path, with no choice of theme or type.
 */
fun resourceImage(
    resourceReader: ResourceReader,
    resourcePath: String,
    allowTint: Boolean = true,
): SourceImage? = resourceReader.readImageData(resourcePath, allowTint)
    ?.decode()
