/*
 * Decodes raw image data into SourceImages and declares the composition locals through which the
 * UI receives its resolvers.
 */
@file:JvmName("PaintersKt")

package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.decodeToImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import org.jetbrains.annotations.ApiStatus
import org.tinylog.kotlin.Logger

/**
 * Reading this without a provided value throws, so a resolver must be provided above any
 * composable that reads it.
 */
@ApiStatus.Internal
val LocalImageResolver: ProvidableCompositionLocal<ImageResolver> =
    staticCompositionLocalOf { error("ImageResolver is not provided.") }

@ApiStatus.Internal
val LocalImageIdResolver: ProvidableCompositionLocal<ImageIdResolver> =
    staticCompositionLocalOf { error("ImageIdResolver is not provided.") }

internal fun ImageData.decode(): SourceImage? {
    val painter = decodeToPainter(imageData = this) ?: return null
    // The tint permission is carried over from the image data itself.
    return SourceImage.PainterSourceImage(painter, allowTint = allowTint)
}

private fun decodeToPainter(imageData: ImageData): Painter? {
    return when (imageData.type) {
        ImageType.SVG -> jSvgPainter(imageData.bytes)
        // PNG decoding exceptions are logged and turned into null, which decode passes on to its
        // caller.
        ImageType.PNG -> try {
            BitmapPainter(imageData.bytes.decodeToImageBitmap())
        } catch (t: Throwable) {
            Logger.error(t)
            null
        }
    }
}
