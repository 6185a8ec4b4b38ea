/*
 * Builds a 24dp vector icon on the first read of delete, caches it in _delete and returns that
 * instance on later reads. It draws two separate solid-filled paths in one color: a tilted band
 * near the top and a tapering body below it.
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
 * Stays null until delete is first read; only the getter sets it.
 */
private var _delete: ImageVector? = null

val delete: ImageVector
    get() {
        if (_delete != null) {
            return _delete!!
        }
        _delete = ImageVector.Builder(
            name = "Delete",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFF19191C)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // The band's lowest corner is (6.3413,8.5797), about 1.42 units above the second
                // path's top edge at y=10, so the two shapes do not touch.
                moveTo(7.2706f, 5.3128f)
                // This step to (15.1343,3.0658) is only about 0.001 long, so the curve that
                // follows starts at nearly the same point.
                lineTo(15.1333f, 3.0648f)
                lineTo(15.1343f, 3.0658f)
                curveTo(16.0536f, 2.8026f, 17.0039f, 3.3646f, 17.2579f, 4.3218f)
                lineTo(17.5392f, 5.3798f)
                lineTo(6.3413f, 8.5797f)
                lineTo(6.0629f, 7.5297f)
                curveTo(5.9402f, 7.0689f, 5.9985f, 6.5761f, 6.2251f, 6.1602f)
                curveTo(6.4517f, 5.7443f, 6.8279f, 5.4394f, 7.2706f, 5.3128f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF19191C)),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                // The body is mirror-symmetric about x=12.24, since each pair of x values sums to
                // 24.48 (6.4795+18, 7.6239+16.8556). The top is therefore 11.52 wide, and the
                // sides slope in toward the rounded bottom corners.
                moveTo(6.4795f, 9.9999f)
                horizontalLineTo(18.0f)
                lineTo(16.8556f, 20.7667f)
                curveTo(16.7428f, 21.5005f, 16.1208f, 22.0303f, 15.4079f, 21.9997f)
                horizontalLineTo(9.0716f)
                curveTo(8.3588f, 22.0303f, 7.7367f, 21.5005f, 7.6239f, 20.7667f)
                lineTo(6.4795f, 9.9999f)
                close()
            }
        }.build()

        return _delete!!
    }
