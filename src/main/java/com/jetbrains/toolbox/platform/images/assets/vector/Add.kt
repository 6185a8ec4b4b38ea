/*
 * Lazily builds the Add vector on first read of add and caches it in a private top-level variable,
 * so later reads return the same instance. Its one path outlines a cross: a vertical bar spanning
 * x 7 to 8 and y 1 to 14, crossing a horizontal bar spanning y 7 to 8 and x 1 to 14.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val add: ImageVector
    get() {
        if (_add != null) {
            // The !! is needed because Kotlin cannot smart-cast a mutable top-level property after
            // the null check. The same holds for the return after the build below.
            return _add!!
        }
        _add = ImageVector.Builder(
            name = "Add",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 0.93f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(7.5f, 1.0f)
                // Each curveTo rounds a bar end with a quarter turn of radius 0.5. This one runs
                // from (7.5, 1) to (7, 1.5).
                curveTo(7.2239f, 1.0f, 7.0f, 1.2239f, 7.0f, 1.5f)
                verticalLineTo(7.0f)
                horizontalLineTo(1.5f)
                curveTo(1.2239f, 7.0f, 1.0f, 7.2239f, 1.0f, 7.5f)
                curveTo(1.0f, 7.7761f, 1.2239f, 8.0f, 1.5f, 8.0f)
                horizontalLineTo(7.0f)
                verticalLineTo(13.5f)
                curveTo(7.0f, 13.7761f, 7.2239f, 14.0f, 7.5f, 14.0f)
                curveTo(7.7761f, 14.0f, 8.0f, 13.7761f, 8.0f, 13.5f)
                verticalLineTo(8.0f)
                horizontalLineTo(13.5f)
                curveTo(13.7761f, 8.0f, 14.0f, 7.7761f, 14.0f, 7.5f)
                curveTo(14.0f, 7.2239f, 13.7761f, 7.0f, 13.5f, 7.0f)
                horizontalLineTo(8.0f)
                verticalLineTo(1.5f)
                curveTo(8.0f, 1.2239f, 7.7761f, 1.0f, 7.5f, 1.0f)
                close()
            }
        }.build()
        return _add!!
    }

private var _add: ImageVector? = null
