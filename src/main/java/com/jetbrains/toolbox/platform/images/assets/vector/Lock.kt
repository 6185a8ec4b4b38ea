/*
 * Lazily builds a 24dp lock icon as a Compose ImageVector the first time `lock` is read, and
 * stores it in a file-private cache so later reads return that same instance. The icon is one dark
 * path made of three subpaths: the outer body with its shackle, then a vertical bar and the
 * shackle's inner opening, both cut out as holes.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Stays null until the first read of `lock`, then holds the built vector; being private, it is
 * separate from the same-named cache in More.kt.
 */
private var cache: ImageVector? = null

public val lock: ImageVector
    get() {
        if (cache != null) return cache!!
        // The viewport equals the default size, so one path unit maps to 1dp.
        cache = ImageVector.Builder(
            name = "Lock",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        ).apply {
            path(
                fill = SolidColor(Color(0xFF19191C)),
                pathFillType = PathFillType.NonZero,
            ) {
                // The outer outline runs left, down, right, then up on screen, which sets the
                // winding direction the two holes below are measured against.
                moveTo(11.9949f, 3f)
                curveTo(9.2615f, 3f, 7.4949f, 4.9952f, 7.4949f, 8.0836f)
                verticalLineTo(9.0058f)
                lineTo(4.0002f, 9.0068f)
                verticalLineTo(18.0021f)
                lineTo(4f, 18.9989f)
                curveTo(3.9999f, 19.2617f, 4.0516f, 19.5219f, 4.1521f, 19.7646f)
                curveTo(4.2526f, 20.0074f, 4.4f, 20.228f, 4.5858f, 20.4139f)
                curveTo(4.7715f, 20.5997f, 4.9921f, 20.7471f, 5.2348f, 20.8477f)
                curveTo(5.4776f, 20.9483f, 5.7378f, 21f, 6.0005f, 21f)
                lineTo(18.0006f, 20.9967f)
                curveTo(18.531f, 20.9964f, 19.0397f, 20.7854f, 19.4147f, 20.4101f)
                curveTo(19.7896f, 20.0348f, 20.0002f, 19.526f, 20f, 18.9955f)
                verticalLineTo(9.0023f)
                lineTo(16.4949f, 9.0033f)
                verticalLineTo(8.0836f)
                curveTo(16.4949f, 4.9952f, 14.7283f, 3f, 11.9949f, 3f)
                close()
                // This bar is traced left, up, right, down, the opposite direction to the outline,
                // so under NonZero its winding sums to 1 + (-1) = 0 and it stays unfilled.
                moveTo(12.9844f, 18.0021f)
                horizontalLineTo(10.9848f)
                verticalLineTo(12.0051f)
                horizontalLineTo(12.9844f)
                verticalLineTo(18.0021f)
                close()
                // The shackle opening is also wound opposite to the outline, so NonZero leaves it
                // empty as well.
                moveTo(14.4962f, 9.0038f)
                lineTo(9.4936f, 9.0052f)
                verticalLineTo(8.0836f)
                curveTo(9.4936f, 6.681f, 9.9277f, 5.0094f, 11.9949f, 5.0094f)
                curveTo(14.0621f, 5.0094f, 14.4962f, 6.681f, 14.4962f, 8.0836f)
                verticalLineTo(9.0038f)
                close()
            }
        }.build()

        // The cache cannot be null here because it was assigned just above.
        return cache!!
    }
