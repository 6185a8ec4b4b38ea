/*
 * Builds, on first read, a 16 by 16 "Search" icon and keeps it in a private cache that later reads
 * return. The icon is a magnifier made of a lens circle of radius 4.5 centered at (7,7) and a
 * straight handle with round caps running down and to the right. Both paths are outlines with a
 * transparent fill and a 1-unit stroke.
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
 * Stays null until search is first read.
 */
private var _search: ImageVector? = null

val search: ImageVector
    get() {
        if (_search != null) {
            return _search!!
        }

        _search = ImageVector.Builder(
            name = "Search",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {

            // lens
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // The relative move from the center (7,7) puts the pen at the lens's leftmost
                // point, (2.5,7).
                moveTo(7f, 7f)
                moveToRelative(-4.5f, 0f)
                // Two half-circle arcs, +9 then −9 along x, go over and back to the starting point
                // to close the lens.
                arcToRelative(4.5f, 4.5f, 0f, true, true, 9f, 0f)
                arcToRelative(4.5f, 4.5f, 0f, true, true, -9f, 0f)
            }

            // handle
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // The start point lies about 4.52 units from the lens center, just outside the
                // radius, so the handle begins at the lens outline.
                moveTo(10.1992f, 10.2002f)
                lineTo(13.4992f, 13.4961f)
            }
        }.build()

        return _search!!
    }
