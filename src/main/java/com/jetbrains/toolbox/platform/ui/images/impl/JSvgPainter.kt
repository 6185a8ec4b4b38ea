/*
 * Draws a parsed SVG document in Compose by rasterizing it with Java2D into an ARGB bitmap at the
 * requested draw size. The bitmap is kept and reused while the size stays the same. Alpha and the
 * color filter are stored and applied when that bitmap is drawn. A failed render is logged and
 * shows as a transparent rectangle.
 */
package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.github.weisj.jsvg.SVGDocument
import com.github.weisj.jsvg.attributes.ViewBox
import org.tinylog.kotlin.Logger
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage

internal class JSvgPainter(
    private val svgDocument: SVGDocument,
) : Painter() {

    /**
     * Taken from the document's own size, so a layout without an explicit size uses the SVG's
     * dimensions.
     */
    override val intrinsicSize: Size = svgDocument.size().let { size ->
        Size(size.width, size.height)
    }

    private var alpha = 1.0f

    private var colorFilter: ColorFilter? = null

    private var previousDrawSize: Size = Size.Unspecified

    private var cachedImageBitmap: ImageBitmap? = null

    /**
     * Returning true tells Compose that this painter applies the alpha itself, which happens in
     * drawImage.
     */
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun applyColorFilter(colorFilter: ColorFilter?): Boolean {
        this.colorFilter = colorFilter
        return true
    }

    override fun DrawScope.onDraw() {
        val bitmap = drawOrGetCachedBitmap(size)
        if (bitmap == null) {
            drawRect(Color.Transparent)
        } else {
            drawImage(
                image = bitmap,
                alpha = alpha,
                colorFilter = colorFilter,
            )
        }
    }

    private fun drawOrGetCachedBitmap(size: Size): ImageBitmap? {
        // For example, two draws at 24x24 render once, and a later draw at 32x32 renders again.
        // The starting Unspecified size matches no real size, so the first draw always renders.
        if (previousDrawSize == size) return cachedImageBitmap

        val bitmap = drawToImageBitmap(size)

        // Updating the cache at once.
        previousDrawSize = size
        // A null result is stored too, so a failed render is not retried at the same size.
        cachedImageBitmap = bitmap
        return bitmap
    }

    private fun drawToImageBitmap(size: Size): ImageBitmap? {
        val image = drawSVGToBufferedImage(size)
        val bitmap = image?.toComposeImageBitmap()

        // Prepares the bitmap for drawing right away.
        bitmap?.prepareToDraw()

        return bitmap
    }

    private fun drawSVGToBufferedImage(size: Size): BufferedImage? {
        // Dimensions are truncated, so a 24.7 by 24.7 draw size gives a 24 by 24 pixel image.
        val image = BufferedImage(
            /* width = */ size.width.toInt(),
            /* height = */ size.height.toInt(),
            /* imageType = */ BufferedImage.TYPE_INT_ARGB,
        )

        val g: Graphics2D = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

        try {
            svgDocument.render(
                /* component = */ null,
                /* g = */ g,
                /* viewBox = */ ViewBox(
                    /* x = */ 0f,
                    /* y = */ 0f,
                    /* width = */ size.width,
                    /* height = */ size.height,
                ),
            )
        } catch (t: Throwable) {
            Logger.error(t, "Failed to render SVG image, falling back to placeholder")
            return null
        } finally {
            // The graphics context is released whether rendering succeeds or fails.
            g.dispose()
        }
        return image
    }
}
