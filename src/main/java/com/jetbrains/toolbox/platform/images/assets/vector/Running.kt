/*
 * Builds, on first read, a 16 by 16 "Running" vector icon and keeps it for later reads. The icon
 * has two outlined circles of radius 1.5 on the left, centered at (4, 4.5) and (4, 11.5), and a
 * horizontal line to the right of each, at the same height as that circle's center. Every path
 * uses the same stroke color and a 1-unit stroke, with a fully transparent fill so only the
 * outlines show. The getter fills the private cache the first time it runs and returns that cached
 * instance from then on.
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
 * Holds the built icon; it stays null until the first read of running.
 */
private var _running: ImageVector? = null

val running: ImageVector
    get() {
        // After the first build, every read returns this same instance and nothing is rebuilt.
        if (_running != null) {
            return _running!!
        }

        // The viewport matches the 16dp default size, so one path unit is drawn as one dp.
        _running = ImageVector.Builder(
            name = "Running",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {

            // top circle
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // Four clockwise quarter arcs of radius 1.5 run from top (4,3) to right (5.5,4.5),
                // bottom (4,6), left (2.5,4.5) and back, which centers the circle at (4,4.5).
                moveTo(4f, 3f)
                lineTo(4f, 3f)
                arcTo(1.5f, 1.5f, 0f, false, true, 5.5f, 4.5f)
                lineTo(5.5f, 4.5f)
                arcTo(1.5f, 1.5f, 0f, false, true, 4f, 6f)
                lineTo(4f, 6f)
                arcTo(1.5f, 1.5f, 0f, false, true, 2.5f, 4.5f)
                lineTo(2.5f, 4.5f)
                arcTo(1.5f, 1.5f, 0f, false, true, 4f, 3f)
                close()
            }

            // bottom circle
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // This is the top circle moved down 7 units, so its center is (4,11.5).
                moveTo(4f, 10f)
                lineTo(4f, 10f)
                arcTo(1.5f, 1.5f, 0f, false, true, 5.5f, 11.5f)
                lineTo(5.5f, 11.5f)
                arcTo(1.5f, 1.5f, 0f, false, true, 4f, 13f)
                lineTo(4f, 13f)
                arcTo(1.5f, 1.5f, 0f, false, true, 2.5f, 11.5f)
                lineTo(2.5f, 11.5f)
                arcTo(1.5f, 1.5f, 0f, false, true, 4f, 10f)
                close()
            }

            // line 1
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // The line runs at y 4.5, level with the top circle's center; the round cap
                // reaches half the stroke width, 0.5, past each end.
                moveTo(8f, 4.5f)
                lineTo(14f, 4.5f)
            }

            // line 2
            path(
                fill = SolidColor(Color(0x00000000)),
                stroke = SolidColor(Color(0xFFD6D7D8)),
                strokeLineWidth = 1f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Miter,
                pathFillType = PathFillType.NonZero
            ) {
                // horizontalLineTo keeps y at 11.5, so this line lines up with the bottom circle's
                // center.
                moveTo(8f, 11.5f)
                horizontalLineTo(14f)
            }
        }.build()

        // The !! cannot fail here because _running was assigned just above.
        return _running!!
    }
