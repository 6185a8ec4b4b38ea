/*
 * Builds a 16 by 16 dp vector icon the first time it is requested and caches it in a private
 * top-level variable. The public getter checks that cache, and on a miss fills two even-odd paths
 * with the same color at 0.9 alpha: an outline band, then a downward arrow. Later calls return the
 * same instance.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap.Companion.Butt
import androidx.compose.ui.graphics.StrokeJoin.Companion.Miter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val downloadLocally: ImageVector
    get() {
        // The non-null assertion is needed because Kotlin cannot smart-cast a mutable top-level
        // property after a null check.
        if (_download != null) {
            return _download!!
        }
        // The viewport matches the default size, so one path unit is one dp at 16 dp, while larger
        // sizes scale both together.
        _download = Builder(name = "Download", defaultWidth = 16.0.dp, defaultHeight =
                16.0.dp,
                viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            // This contour runs along the outer edge and then back along an inner edge one unit
            // inside, so the fill is a band one unit thick, with x=14 outside and x=13 inside on
            // the right.
            path(fill = SolidColor(Color(0xFF1D273D)), fillAlpha = 0.9f, stroke = null, strokeAlpha =
                    1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin = Miter,
                    strokeLineMiter = 4.0f, pathFillType = EvenOdd) {
                moveTo(10.6939f, 4.2134f)
                lineTo(10.842f, 4.9647f)
                lineTo(11.6059f, 5.0176f)
                curveTo(12.3919f, 5.072f, 13.0f, 5.7156f, 13.0f, 6.5f)
                curveTo(13.0f, 7.3277f, 12.3277f, 8.0f, 11.5f, 8.0f)
                // The band stops at x=10 on the right and x=5 on the left, leaving its bottom open
                // between them for the arrow.
                horizontalLineTo(10.0f)
                verticalLineTo(9.0f)
                horizontalLineTo(11.5f)
                curveTo(12.88f, 9.0f, 14.0f, 7.88f, 14.0f, 6.5f)
                curveTo(14.0f, 5.18f, 12.975f, 4.11f, 11.675f, 4.02f)
                curveTo(11.335f, 2.295f, 9.82f, 1.0f, 8.0f, 1.0f)
                curveTo(6.555f, 1.0f, 5.3f, 1.82f, 4.675f, 3.02f)
                curveTo(3.17f, 3.18f, 2.0f, 4.455f, 2.0f, 6.0f)
                curveTo(2.0f, 7.655f, 3.345f, 9.0f, 5.0f, 9.0f)
                verticalLineTo(8.0f)
                curveTo(3.8973f, 8.0f, 3.0f, 7.1027f, 3.0f, 6.0f)
                curveTo(3.0f, 4.9706f, 3.78f, 4.1208f, 4.7807f, 4.0144f)
                lineTo(5.3141f, 3.9577f)
                lineTo(5.5619f, 3.4819f)
                curveTo(6.0218f, 2.599f, 6.9429f, 2.0f, 8.0f, 2.0f)
                curveTo(9.3328f, 2.0f, 10.4444f, 2.9477f, 10.6939f, 4.2134f)
                close()
            }
            path(fill = SolidColor(Color(0xFF1D273D)), fillAlpha = 0.9f, stroke = null, strokeAlpha =
                    1.0f,
                    strokeLineWidth = 0.0f, strokeLineCap = Butt, strokeLineJoin = Miter,
                    strokeLineMiter = 4.0f, pathFillType = EvenOdd) {
                // The arrow shaft spans x=7 to 8, from y=7.5 down to 12.29, with half-unit rounded
                // ends.
                moveTo(7.5f, 7.0f)
                curveTo(7.2239f, 7.0f, 7.0f, 7.2239f, 7.0f, 7.5f)
                verticalLineTo(12.2929f)
                // The left head stroke runs diagonally from the shaft to about (4.65, 10.65) and
                // then back to the tip at (7.5, 14).
                lineTo(5.3535f, 10.6464f)
                curveTo(5.1583f, 10.4512f, 4.8417f, 10.4512f, 4.6465f, 10.6464f)
                curveTo(4.4512f, 10.8417f, 4.4512f, 11.1583f, 4.6465f, 11.3536f)
                lineTo(7.1465f, 13.8536f)
                curveTo(7.1944f, 13.9015f, 7.2496f, 13.9377f, 7.3086f, 13.9621f)
                curveTo(7.3667f, 13.9861f, 7.4303f, 13.9996f, 7.497f, 14.0f)
                curveTo(7.498f, 14.0f, 7.499f, 14.0f, 7.5f, 14.0f)
                curveTo(7.501f, 14.0f, 7.502f, 14.0f, 7.503f, 14.0f)
                curveTo(7.6388f, 13.9992f, 7.7618f, 13.9443f, 7.8514f, 13.8557f)
                moveTo(7.854f, 13.8531f)
                // The right head stroke mirrors the left one around x=7.5.
                lineTo(10.3536f, 11.3536f)
                curveTo(10.5488f, 11.1583f, 10.5488f, 10.8417f, 10.3536f, 10.6464f)
                curveTo(10.1583f, 10.4512f, 9.8417f, 10.4512f, 9.6465f, 10.6464f)
                lineTo(8.0f, 12.2929f)
                verticalLineTo(7.5f)
                curveTo(8.0f, 7.2239f, 7.7761f, 7.0f, 7.5f, 7.0f)
            }
        }
        .build()
        return _download!!
    }

/**
 * This stays null until the first read of the getter, which is its only writer.
 */
private var _download: ImageVector? = null
