package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.DefaultAlpha
import androidx.compose.ui.layout.ContentScale
import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.feed.mediaTypeToRawData
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.image.internal.ImageDataResource
import com.jetbrains.toolbox.platform.ui.images.getImage
import com.jetbrains.toolbox.tools.image.mediaType
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor
import org.tinylog.kotlin.Logger

/**
 * Displays an image from a data URL.
 *
 * **Deprecated:** Use [org.jetbrains.crystal.Image] instead.
 *
 * @param imageContent _Optional_ image content definition in RFC 2397 format.
 * @param contentDescription Text used by accessibility services to describe what this [Image] represents.
 *  This should always be provided unless this [Image] is decorative.
 *  This text should be localized, such as by using [stringResource] or similar.
 * @param contentScale The [ContentScale] method that should be used for this image.
 * @param alpha Optional alpha to apply to the [alpha] of the [androidx.compose.ui.graphics.painter.Painter]
 * @param colorFilter Optional colorFilter to apply to the [androidx.compose.ui.graphics.painter.Painter]
 */
@Composable
@Deprecated(message = "Use `org.jetbrains.crystal.Image` instead")
fun ImageFromDataUrl(
    imageContent: DataUrl?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // Keyed on imageContent, so decoding and the media-type lookup rerun only when the URL
    // changes, not on every recomposition.
    val data = remember(imageContent) {
        // A null imageContent, or a null result from mediaTypeToRawData, leaves data null, which
        // shows the placeholder.
        imageContent?.let(::mediaTypeToRawData)?.let { (mediaType, data) ->
            val imageType = ImageType.entries.find { it.mediaType.presentation() == mediaType }

            // An unrecognised media type also falls back to the placeholder instead of failing.
            // Only the first 100 characters are logged because a data URL carries the whole
            // encoded image.
            if (imageType == null) {
                Logger.warn("Unknown media type $mediaType for image data URI ${imageContent.value.take(100)}...")
                // TODO maybe accept imageType externally, for the cases where we don't know the extension, e.g. application/octet-stream
                return@let null
            }

            ImageData(data, imageType)
        }
    }

    // Delegating keeps null handling and the placeholder in one place.
    ImageFromData(data, modifier, contentDescription, contentScale, alpha, colorFilter)
}

/**
 * Displays an image
 *
 * **Deprecated:** Use [org.jetbrains.crystal.Image] instead.
 *
 * @param imageData _Optional_ image to show
 * @param contentDescription Text used by accessibility services to describe what this [Image] represents.
 *  This should always be provided unless this [Image] is decorative.
 *  This text should be localized, such as by using [stringResource] or similar.
 * @param contentScale The [ContentScale] method that should be used for this image.
 * @param alpha Optional alpha to apply to the [alpha] of the [androidx.compose.ui.graphics.painter.Painter]
 * @param colorFilter Optional colorFilter to apply to the [androidx.compose.ui.graphics.painter.Painter]
 */
@Composable
@Deprecated(message = "Use `org.jetbrains.crystal.Image` instead")
fun ImageFromData(
    imageData: ImageData?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = DefaultAlpha,
    colorFilter: ColorFilter? = null,
) {
    // The placeholder gets the same modifier, so it occupies the layout space the image would have
    // taken.
    if (imageData == null) {
        Fallback(modifier)
        return
    }

    Image(
        getImage(ImageDataResource(imageData)),
        contentDescription,
        modifier,
        contentScale,
        alpha,
        colorFilter
    )
}

@Composable
private fun Fallback(modifier: Modifier = Modifier) {
    // The Spacer has no content of its own, so its size comes only from the modifier. Without a
    // size constraint the placeholder may not be visible.
    Spacer(
        modifier.background(
            ImagePlaceholderBackgroundColor.current,
            RoundedCornerShape(ImagePlaceholderCornerRadius)
        )
    )
}

private val ImagePlaceholderBackgroundColor: ThemeColor = CrystalPalette.General.hover
private val ImagePlaceholderCornerRadius = 0.5.unit

/**
 * A saturation of 0 maps every colour to a grey of the same luminance.
 */
fun ColorFilter.Companion.blackAndWhite(): ColorFilter {
    val matrix = ColorMatrix()
    matrix.setToSaturation(0f)
    return ColorFilter.colorMatrix(matrix)
}
