/*
 * Lazily builds the ArrowRight vector on first read of arrowRight and caches it in a private
 * top-level variable. Its single path traces an arrow pointing right. The shaft runs from x 3.12
 * to 15.365 between y 8.75 and 10. The head's two 45-degree edges meet at a rounded tip reaching
 * (17.5, 9.375).
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val arrowRight: ImageVector
    get() {
        if (_arrowRight != null) {
            return _arrowRight!!
        }
        _arrowRight = ImageVector.Builder(
            name = "ArrowRight",
            defaultWidth = 20.0.dp,
            defaultHeight = 20.0.dp,
            viewportWidth = 20.0f,
            viewportHeight = 20.0f
        ).apply {
            // No pathFillType is given, so the default non-zero fill rule of Compose applies.
            path(
                fill = SolidColor(Color(0xFFFFFFFF)),
                fillAlpha = 0.93f
            ) {
                moveTo(11.433f, 14.817f)
                curveTo(11.646f, 15.031f, 11.976f, 15.057f, 12.219f, 14.897f)
                lineTo(12.317f, 14.817f)
                lineTo(17.317f, 9.817f)
                curveTo(17.434f, 9.7f, 17.5f, 9.54f, 17.5f, 9.375f)
                curveTo(17.5f, 9.209f, 17.434f, 9.049f, 17.317f, 8.932f)
                lineTo(12.317f, 3.932f)
                curveTo(12.073f, 3.688f, 11.677f, 3.688f, 11.433f, 3.932f)
                curveTo(11.189f, 4.176f, 11.189f, 4.573f, 11.433f, 4.817f)
                lineTo(15.365f, 8.75f)
                lineTo(3.12f, 8.75f)
                // These two curves round the shaft's tail with radius 0.625, which is half the
                // 1.25 shaft height. That is why the tail reaches x 2.495, which is 3.12 minus
                // 0.625.
                curveTo(2.775f, 8.75f, 2.495f, 9.03f, 2.495f, 9.375f)
                curveTo(2.495f, 9.72f, 2.775f, 10.0f, 3.12f, 10.0f)
                lineTo(15.365f, 10.0f)
                lineTo(11.433f, 13.932f)
                lineTo(11.352f, 14.031f)
                curveTo(11.193f, 14.273f, 11.219f, 14.604f, 11.433f, 14.817f)
                close()
            }
        }.build()
        return _arrowRight!!
    }

private var _arrowRight: ImageVector? = null
