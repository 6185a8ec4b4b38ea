@file:JvmName("JSvgPainterKt")

package com.jetbrains.toolbox.platform.ui.images.impl

import androidx.compose.ui.graphics.painter.Painter
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader

/**
 * One loader shared by every load in this file.
 */
private val svgLoader = SVGLoader()

/**
 * Creates a new [Painter] from the given `svg` data.
 *
 * @return [Painter] or null if failed to load the data.
 */
internal fun jSvgPainter(
    data: ByteArray,
): Painter? {
    // A null document from the loader becomes a null painter.
    val svgDocument = svgLoader.load(
        data.inputStream(),
        null,
        LoaderContext.createDefault(),
    ) ?: return null
    return JSvgPainter(svgDocument)
}
