/*
 * Lazily builds a 16dp "more" icon of three vertically stacked dots as a Compose ImageVector and
 * stores it in a file-private cache for reuse. Each dot is its own white path at 83% alpha. Each
 * has radius 1, is centered on x = 8 at y = 3, 8 and 13, and is drawn as four cubic segments. The
 * dots are 5 units apart.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Holds the built vector after the first read of `more`; this cache is private to this file and
 * separate from Lock.kt's.
 */
private var cache: ImageVector? = null

public val more: ImageVector
    get() {
        if (cache != null) return cache!!
        cache = ImageVector.Builder(
            name = "More",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f,
        ).apply {
            // The top dot is centered at (8, 3) and spans y from 2 to 4. With one simple closed
            // subpath, EvenOdd fills the same area NonZero would.
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 0.83f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                moveTo(8f, 4f)
                curveTo(8.5523f, 4f, 9f, 3.5523f, 9f, 3f)
                curveTo(9f, 2.4477f, 8.5523f, 2f, 8f, 2f)
                curveTo(7.4477f, 2f, 7f, 2.4477f, 7f, 3f)
                curveTo(7f, 3.5523f, 7.4477f, 4f, 8f, 4f)
                close()
            }
            // The middle dot is centered at (8, 8), which is also the centre of the 16-unit
            // viewport.
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 0.83f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                moveTo(8f, 9f)
                curveTo(8.5523f, 9f, 9f, 8.5523f, 9f, 8f)
                curveTo(9f, 7.4477f, 8.5523f, 7f, 8f, 7f)
                curveTo(7.4477f, 7f, 7f, 7.4477f, 7f, 8f)
                curveTo(7f, 8.5523f, 7.4477f, 9f, 8f, 9f)
                close()
            }
            // The bottom dot is centered at (8, 13), mirroring the top dot about y = 8.
            path(
                fill = SolidColor(Color.White),
                fillAlpha = 0.83f,
                pathFillType = PathFillType.EvenOdd,
            ) {
                moveTo(8f, 14f)
                curveTo(8.5523f, 14f, 9f, 13.5523f, 9f, 13f)
                curveTo(9f, 12.4477f, 8.5523f, 12f, 8f, 12f)
                curveTo(7.4477f, 12f, 7f, 12.4477f, 7f, 13f)
                curveTo(7f, 13.5523f, 7.4477f, 14f, 8f, 14f)
                close()
            }
        }.build()

        // The cache is non-null here because it was assigned above.
        return cache!!
    }
