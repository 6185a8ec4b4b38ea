/*
 * Resolves an optional Image to a painter and draws it with Compose's foundation Image, using a
 * blank source when the image is null.
 */
package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.toolbox.platform.ui.images.Image
import com.jetbrains.toolbox.platform.ui.images.SourceImage

/**
 * Image that applies the color filter only if the source image allows tinting.
 */
@Composable
fun Image(
    image: Image?,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    val sourceImage = image?.resolveImage() ?: SourceImage.Blank
    val painter = sourceImage.painter()
    // The filter is dropped when the source disallows tinting, so callers can pass a tint
    // unconditionally.
    val tint = if (colorFilter != null && sourceImage.allowTint) colorFilter else null
    androidx.compose.foundation.Image(
        painter = painter,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        alpha = alpha,
        colorFilter = tint
    )
}
