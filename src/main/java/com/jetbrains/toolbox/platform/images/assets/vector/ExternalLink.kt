/*
 * Builds a 20 by 20 arrow icon once, on the first read of externalLink, and keeps it in the
 * private nullable _externalLink, so every later read returns that same ImageVector. The getter
 * returns the cached value if it is set; otherwise it runs the Builder with a single filled path,
 * stores the result and then returns it.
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

public val externalLink: ImageVector
    get() {
        if (_externalLink != null) {
            return _externalLink!!
        }
        _externalLink = Builder(name = "ExternalLink", defaultWidth = 20.dp, defaultHeight =
                20.dp, viewportWidth = 20.0f, viewportHeight = 20.0f).apply {
            path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 1.0f,
                    strokeLineCap = Butt, strokeLineJoin = Miter, strokeLineMiter = 1.0f,
                    pathFillType = EvenOdd) {
                // The single closed outline traces two parts. One is an L-shaped corner 1.25 units
                // thick: x runs 12.5 to 13.75 and y runs 6.25 to 7.5, with rounded ends. The other
                // is a diagonal shaft that leaves the corner at (11.6161, 7.5) and runs down-left
                // to a rounded end near (5.6, 14.4).
                moveTo(6.25f, 6.875f)
                curveTo(6.25f, 6.52982f, 6.52982f, 6.25f, 6.875f, 6.25f)
                horizontalLineTo(13.75f)
                verticalLineTo(13.125f)
                curveTo(13.75f, 13.4702f, 13.4702f, 13.75f, 13.125f, 13.75f)
                curveTo(12.7798f, 13.75f, 12.5f, 13.4702f, 12.5f, 13.125f)
                verticalLineTo(8.38388f)
                lineTo(6.06694f, 14.8169f)
                curveTo(5.82286f, 15.061f, 5.42714f, 15.061f, 5.18306f, 14.8169f)
                curveTo(4.93898f, 14.5729f, 4.93898f, 14.1771f, 5.18306f, 13.9331f)
                lineTo(11.6161f, 7.5f)
                horizontalLineTo(6.875f)
                curveTo(6.52982f, 7.5f, 6.25f, 7.22018f, 6.25f, 6.875f)
                close()
            }
        }
        .build()
        return _externalLink!!
    }

private var _externalLink: ImageVector? = null
