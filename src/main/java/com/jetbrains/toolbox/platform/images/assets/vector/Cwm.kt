/*
 * Builds a 20dp vector icon on the first read of cwm, stores it in _cwm and returns that same
 * ImageVector on every later read. Its one gradient-filled path holds four closed subpaths.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until cwm is first read; nothing here resets it.
 */
private var _cwm: ImageVector? = null

val cwm: ImageVector
    get() {
        if (_cwm != null) {
            return _cwm!!
        }
        _cwm = ImageVector.Builder(
            name = "Cwm",
            defaultWidth = 20.0.dp,
            defaultHeight = 20.0.dp,
            viewportWidth = 20.0f,
            viewportHeight = 20.0f
        ).apply {
            // Offsets are in viewport units, and fractions below 0.0554 take the first color.
            path(
                fill = Brush.linearGradient(
                    0.0553885f to Color(0xFF3BEA62),
                    1.0f to Color(0xFF6B57FF),
                    start = Offset(2.14933f, 1.22287f),
                    end = Offset(15.438f, 16.0797f)
                ),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // Corners are (2,2), (2,14), (8.1333,14) and (11.1333,2). The stepped
                // verticalLineTo calls all stay on x=2, so only their last end point shapes the
                // edge.
                moveTo(2.0f, 2.0f)
                verticalLineTo(6.5f)
                verticalLineTo(11.9667f)
                verticalLineTo(14.0f)
                horizontalLineTo(8.1333f)
                lineTo(11.1333f, 2.0f)
                horizontalLineTo(2.0f)
                close()
                // This small piece winds opposite to the outer one: the shoelace sums are about
                // +12.8 here versus -183.2 there. With NonZero fill it is therefore cut out as a
                // hole.
                moveTo(6.9667f, 12.0f)
                horizontalLineTo(4.0f)
                verticalLineTo(10.0f)
                horizontalLineTo(7.4333f)
                lineTo(6.9667f, 12.0f)
                close()
                // The last two subpaths mirror the first two through the point (10,10); for
                // example, 20-11.1333 gives the 8.8667 here. The lower-right shape therefore gets
                // a hole in the same way.
                moveTo(11.8667f, 6.0f)
                lineTo(8.8667f, 18.0f)
                horizontalLineTo(18.0f)
                verticalLineTo(13.5f)
                verticalLineTo(8.0333f)
                verticalLineTo(6.0f)
                horizontalLineTo(11.8667f)
                close()
                moveTo(16.0f, 16.0f)
                horizontalLineTo(11.4333f)
                lineTo(11.9f, 14.0f)
                horizontalLineTo(16.0f)
                verticalLineTo(16.0f)
                close()
            }
        }.build()

        return _cwm!!
    }
