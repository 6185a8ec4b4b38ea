/*
 * Lazily builds the AiAssistant vector on first read of aiAssistant and caches it in a private
 * top-level variable for later reads. One gradient-filled path holds two closed subpaths. The
 * second subpath is the first turned 180 degrees about the viewport centre (24, 24).
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val aiAssistant: ImageVector
    get() {
        if (_aiAssistant != null) {
            return _aiAssistant!!
        }
        _aiAssistant = ImageVector.Builder(
            name = "AiAssistant",
            defaultWidth = 48.dp,
            defaultHeight = 48.dp,
            viewportWidth = 48.0f,
            viewportHeight = 48.0f
        ).apply {
            // The gradient line runs past the 48 by 48 viewport, so only part of it shows. The
            // corner (0, 0) projects before the start point and is clamped to the first colour.
            // The corner (48, 48) projects to about 0.70 of the way along the line, so the second
            // colour is never reached in full.
            path(
                fill = Brush.linearGradient(
                    0.0f to Color(0xFF955AE0),
                    1.0f to Color(0xFF4D67F0),
                    start = Offset(4.74626f, 8.63622f),
                    end = Offset(70.6068f, 59.748f)
                ),
                strokeLineWidth = 1.0f,
                strokeLineMiter = 1.0f
            ) {
                moveTo(3.72f, 8.16f)
                curveTo(8.04f, 5.7f, 13.98f, 4.5f, 19.08f, 4.5f)
                curveToRelative(14.94f, 0.0f, 24.42f, 6.96f, 24.42f, 16.38f)
                curveToRelative(0.0f, 7.5f, -6.54f, 12.12f, -15.24f, 12.12f)
                curveToRelative(-7.02f, 0.0f, -12.24f, -2.58f, -12.24f, -6.0f)
                curveToRelative(0.0f, -3.24f, 3.3f, -4.8f, 7.98f, -3.0f)
                // The relative steps above have brought the pen to the centre (24, 24). This step
                // moves it to (25.2, 20.34).
                lineToRelative(1.2f, -3.66f)
                curveTo(17.94f, 18.0f, 11.94f, 21.3f, 11.94f, 27.0f)
                // The first control point mirrors the previous curve's last control point (11.94,
                // 21.3) through the current point (11.94, 27). That gives (11.94, 32.7).
                reflectiveCurveToRelative(7.08f, 9.78f, 16.56f, 9.78f)
                curveToRelative(11.28f, 0.0f, 19.5f, -6.24f, 19.5f, -15.9f)
                curveTo(48.0f, 8.82f, 36.6f, 0.0f, 19.08f, 0.0f)
                curveToRelative(-5.64f, 0.0f, -12.0f, 1.44f, -17.22f, 4.26f)
                lineToRelative(1.86f, 3.9f)
                close()
                // close() returns the pen to (3.72, 8.16). This relative move therefore starts the
                // second subpath at (44.28, 39.84), which is 48 minus each coordinate of that
                // start point.
                moveToRelative(40.56f, 31.68f)
                curveToRelative(-4.32f, 2.46f, -10.26f, 3.66f, -15.36f, 3.66f)
                curveToRelative(-14.94f, 0.0f, -24.42f, -6.96f, -24.42f, -16.38f)
                curveTo(4.5f, 19.62f, 11.04f, 15.0f, 19.74f, 15.0f)
                curveToRelative(7.02f, 0.0f, 12.24f, 2.58f, 12.24f, 6.0f)
                curveToRelative(0.0f, 3.24f, -3.3f, 4.8f, -7.98f, 3.0f)
                lineToRelative(-1.2f, 3.66f)
                curveTo(30.06f, 30.0f, 36.06f, 26.7f, 36.06f, 21.0f)
                reflectiveCurveToRelative(-7.08f, -9.78f, -16.56f, -9.78f)
                curveTo(8.22f, 11.22f, 0.0f, 17.46f, 0.0f, 27.12f)
                curveTo(0.0f, 39.18f, 11.4f, 48.0f, 28.92f, 48.0f)
                curveToRelative(5.64f, 0.0f, 12.0f, -1.44f, 17.22f, -4.26f)
                lineToRelative(-1.86f, -3.9f)
                close()
            }
        }.build()
        return _aiAssistant!!
    }

private var _aiAssistant: ImageVector? = null
