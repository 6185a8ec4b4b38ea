/*
 * Builds a 16 by 16 icon in one dark color at 0.9 alpha on the first read of offline, caches it in
 * a private nullable variable, and returns the cached ImageVector on every later read. The first
 * path holds two separate curved outline pieces with diagonal cut ends. The second path draws a
 * rounded diagonal bar from the upper right to the lower left that runs through the gaps between
 * those pieces.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the first read; the getter fills it, and nothing here clears it.
 */
private var _offline: ImageVector? = null

val offline: ImageVector
    get() {
        if (_offline != null) {
            return _offline!!
        }
        _offline = ImageVector.Builder(
            name = "Offline",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            // Each closed contour in this path is a band about one unit thick; for example, the
            // right piece has its outer curve at x 14 and its inner curve at x 13.
            path(
                fill = SolidColor(Color(0xFF1D273D.toInt())),
                fillAlpha = 0.9f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                // The right piece starts at (6.7777,11), runs along y 11 and returns along y 10,
                // and closes with a step from (7.7777,10) to (6.7777,11) that follows the bar's
                // slant.
                moveTo(6.7777f, 11.0f)
                horizontalLineTo(11.5f)
                curveTo(12.88f, 11.0f, 14.0f, 9.88f, 14.0f, 8.5f)
                curveTo(14.0f, 7.2059f, 13.0149f, 6.1521f, 11.7513f, 6.0264f)
                lineTo(10.8372f, 6.9405f)
                lineTo(10.842f, 6.9647f)
                lineTo(11.6059f, 7.0176f)
                curveTo(12.3919f, 7.072f, 13.0f, 7.7156f, 13.0f, 8.5f)
                curveTo(13.0f, 9.3277f, 12.3277f, 10.0f, 11.5f, 10.0f)
                horizontalLineTo(7.7777f)
                lineTo(6.7777f, 11.0f)
                close()
                // The left piece has its outer curve at x 2 and its inner curve at x 3, and its
                // ends are cut diagonally between (9.3493,4.3535) and (10.0758,3.6269) and between
                // (3.9818,9.7209) and (3.2598,10.4429).
                moveTo(9.3493f, 4.3535f)
                curveTo(8.9507f, 4.1283f, 8.4903f, 4.0f, 8.0f, 4.0f)
                curveTo(6.9429f, 4.0f, 6.0218f, 4.599f, 5.5619f, 5.4819f)
                lineTo(5.3141f, 5.9577f)
                lineTo(4.7807f, 6.0144f)
                curveTo(3.78f, 6.1208f, 3.0f, 6.9706f, 3.0f, 8.0f)
                curveTo(3.0f, 8.7312f, 3.3945f, 9.3721f, 3.9818f, 9.7209f)
                lineTo(3.2598f, 10.4429f)
                curveTo(2.4976f, 9.8985f, 2.0f, 9.0066f, 2.0f, 8.0f)
                curveTo(2.0f, 6.455f, 3.17f, 5.18f, 4.675f, 5.02f)
                curveTo(5.3f, 3.82f, 6.555f, 3.0f, 8.0f, 3.0f)
                curveTo(8.7681f, 3.0f, 9.4818f, 3.2306f, 10.0758f, 3.6269f)
                lineTo(9.3493f, 4.3535f)
                close()

            }
            // Each end of the bar is capped by two curves forming a half-round about 0.7 units
            // wide, centred near (11.95,3.71) at the top and (3.87,11.79) at the bottom.
            path(
                fill = SolidColor(Color(0xFF1D273D.toInt())),
                fillAlpha = 0.9f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(11.5959f, 3.3536f)
                curveTo(11.7912f, 3.1583f, 12.1078f, 3.1583f, 12.303f, 3.3536f)
                curveTo(12.4983f, 3.5489f, 12.4983f, 3.8654f, 12.303f, 4.0607f)
                lineTo(4.2188f, 12.145f)
                curveTo(4.0235f, 12.3402f, 3.7069f, 12.3402f, 3.5117f, 12.145f)
                curveTo(3.3164f, 11.9497f, 3.3164f, 11.6331f, 3.5117f, 11.4379f)
                lineTo(11.5959f, 3.3536f)
                close()
            }
        }.build()
        return _offline!!
    }
