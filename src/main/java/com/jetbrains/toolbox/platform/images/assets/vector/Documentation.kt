/*
 * Builds a 24dp vector icon on the first read of documentation, caches it in _documentation and
 * returns that same instance afterwards. Its one path has an outer contour and two inner subpaths.
 * The inner ones wind the other way, so NonZero fill leaves them empty and the icon appears as
 * outlines.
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
 * Null until the first read; the getter fills it once.
 */
private var _documentation: ImageVector? = null

val documentation: ImageVector
    get() {
        if (_documentation != null) {
            return _documentation!!
        }
        _documentation = ImageVector.Builder(
            name = "Documentation",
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
                // The outer contour runs leftward along the top, down the left side and rightward
                // along the bottom. The corner from (21,6) back to (17.625,3) is a straight
                // diagonal.
                moveTo(17.625f, 3.0001f)
                lineTo(10.0f, 2.9971f)
                verticalLineTo(7.9971f)
                lineTo(3.0f, 8.0001f)
                verticalLineTo(19.9571f)
                curveTo(3.0f, 21.0855f, 4.029f, 22.0001f, 5.2984f, 22.0001f)
                horizontalLineTo(12.0079f)
                curveTo(13.2462f, 22.0001f, 14.0f, 21.1008f, 14.0f, 20.0001f)
                verticalLineTo(17.0001f)
                horizontalLineTo(18.7466f)
                curveTo(19.9911f, 17.0001f, 21.0f, 16.1034f, 21.0f, 14.9971f)
                verticalLineTo(6.0001f)
                lineTo(17.625f, 3.0001f)
                close()
                // The left hole spans x 5..12 and y 10..20 and is traced the opposite way round. A
                // curve from (10,14.997) to (12,17.0001) forms its inner corner.
                moveTo(12.0f, 20.0001f)
                lineTo(5.0f, 19.9571f)
                verticalLineTo(9.9971f)
                horizontalLineTo(10.0f)
                verticalLineTo(14.9971f)
                curveTo(10.0f, 16.1016f, 10.7574f, 17.0001f, 12.0f, 17.0001f)
                verticalLineTo(20.0001f)
                close()
                // The right hole spans x 12..19 and y 5..15 but skips the block x 15.375..19, y
                // 5..8, which stays filled beside the outer diagonal. At y=5 that diagonal sits at
                // x≈19.875, so the hole stays inside the outer contour.
                moveTo(15.375f, 5.0001f)
                verticalLineTo(8.0001f)
                horizontalLineTo(19.0f)
                verticalLineTo(15.0001f)
                horizontalLineTo(12.0f)
                verticalLineTo(5.0001f)
                horizontalLineTo(15.375f)
                close()
            }
        }.build()

        return _documentation!!
    }
