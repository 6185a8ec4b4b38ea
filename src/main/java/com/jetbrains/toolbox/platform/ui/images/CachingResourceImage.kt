/*
 * Resolves an image resource during composition by decoding its data for the current light or dark
 * theme and keeping the last result in this instance. The cache fields are plain vars, not Compose
 * state, so writing them does not trigger recomposition. Images.cachingImage builds a new instance
 * on every access.
 */
package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.image.ImageResource
import com.jetbrains.toolbox.platform.ui.images.impl.decode

internal class CachingResourceImage(
    private val imageResource: ImageResource,
) : Image {
    /**
     * Null until the first resolve; afterwards it holds the decoded image or Blank.
     */
    private var cachedResult: SourceImage? = null
    /**
     * Theme that cachedResult was decoded for; it only matters once cachedResult is set.
     */
    private var cachedDark = false

    @Composable
    override fun resolveImage(): SourceImage {
        val isDark = !MaterialTheme.colors.isLight
        // The decoded image is reused until the theme switches between light and dark.
        return cachedResult?.takeIf { cachedDark == isDark } ?: run {
            val imageData = imageResource.readImageData(isDark)
            // Missing data and a null decode both fall back to Blank, which is cached too, so a
            // failed read is not retried until the theme flips.
            val result = imageData?.decode() ?: SourceImage.Blank
            val resolvedImage = result
            cachedResult = resolvedImage
            cachedDark = isDark
            result
        }
    }
}
