/*
 * Shows an inline image in Compose: a URL ending in ".gif" is played as an animation decoded from
 * the raw bytes, and anything else is drawn as a static bitmap from the Skia image. The Skia
 * image's pixel size sets the scale factors for the GIF path.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.GifAnimation
import org.jetbrains.skia.Codec
import org.jetbrains.skia.Data
import org.jetbrains.skia.Image as SkiaImage

internal class InlineImageContent(
    private val url: String,
    private val density: Density,
    private val image: SkiaImage,
    private val actualWidth: Float,
    private val actualHeight: Float,
    private val data: ByteArray,
) {

    @Composable
    operator fun invoke(
        alt: String,
    ) {
        if (url.endsWith(".gif")) {
            // The ratio of target pixels to source pixels: with actualWidth 100 at density 2 the
            // target is 200 px, so a 50 px wide image gives scaleX 4.
            val scaleX = with(density) { actualWidth.dp.toPx() } / image.width
            val scaleY = with(density) { actualHeight.dp.toPx() } / image.height
            GifAnimation(
                codec = Codec.makeFromData(Data.makeFromBytes(data)),
                scaleX = scaleX,
                scaleY = scaleY,
                modifier = Modifier.size(width = actualWidth.dp, height = actualHeight.dp)
            )
        } else {
            Image(image.toComposeImageBitmap(), alt)
        }
    }
}
