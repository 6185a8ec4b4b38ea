/*
 * Builds a 16 by 16 outline eye icon on the first read of eye and caches it in _eye, so later
 * reads skip the Builder and return the same instance. Both paths are stroke-only, with no fill
 * and a one-unit line width, so each one draws a line along its outline instead of a filled area.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val eye: ImageVector
    get() {
        if (_eye != null) {
            return _eye!!
        }
        _eye = Builder(name = "Eye", defaultWidth = 16.dp, defaultHeight = 16.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = null, fillAlpha = 1.0f, stroke = SolidColor(Color(0xFFFFFFFF)),
                    strokeAlpha = 1.0f, strokeLineWidth = 1.0f, strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                // Three arcs of radius 2 run from (10,8) to (8,10), then to (6,8), then back to
                // (10,8). The last arc is a half turn, so together they draw a circle centred at
                // (8,8).
                moveTo(10.0f, 8.0f)
                arcTo(2.0f, 2.0f, 0.0f, false, true, 8.0f, 10.0f)
                arcTo(2.0f, 2.0f, 0.0f, false, true, 6.0f, 8.0f)
                arcTo(2.0f, 2.0f, 0.0f, false, true, 10.0f, 8.0f)
                close()
            }
            path(fill = null, fillAlpha = 1.0f, stroke = SolidColor(Color(0xFFFFFFFF)),
                    strokeAlpha = 1.0f, strokeLineWidth = 1.0f, strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                // Four cubic curves join the top (8,3.5), the right tip (14.4717,8), the bottom
                // (8,12.5) and the left tip (1.52734,8). Together they give an almond outline
                // around the circle.
                moveTo(8.0f, 3.5f)
                curveTo(10.8005f, 3.5f, 13.6039f, 5.47852f, 14.4717f, 8.0f)
                curveTo(13.6039f, 10.5215f, 10.8005f, 12.5f, 8.0f, 12.5f)
                curveTo(5.19935f, 12.5f, 2.39503f, 10.5216f, 1.52734f, 8.0f)
                curveTo(2.39503f, 5.47837f, 5.19935f, 3.5f, 8.0f, 3.5f)
                close()
            }
        }
        .build()
        return _eye!!
    }

private var _eye: ImageVector? = null
