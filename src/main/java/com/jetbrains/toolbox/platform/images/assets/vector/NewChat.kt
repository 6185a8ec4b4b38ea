/*
 * Builds a 16 by 16 white icon at 0.93 alpha on the first read of newChat and caches it in a
 * private nullable variable, so every later read returns that same ImageVector. The getter checks
 * the cache, otherwise runs ImageVector.Builder with two filled paths and stores the result before
 * returning it. The first path draws a rounded square frame left open at its top right, and the
 * second draws a diagonal shape in that opening with two inner contours.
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
 * Stays null until the first read of newChat; after that it holds the built icon, and nothing here
 * resets it.
 */
private var _newChat: ImageVector? = null

val newChat: ImageVector
    get() {
        if (_newChat != null) {
            return _newChat!!
        }
        // The default size of 16dp matches the 16-unit viewport, so at default size one path unit
        // is one dp.
        _newChat = ImageVector.Builder(
            name = "NewChat",
            defaultWidth = 16.0.dp,
            defaultHeight = 16.0.dp,
            viewportWidth = 16.0f,
            viewportHeight = 16.0f
        ).apply {
            path(
                fill = SolidColor(Color(0xFFFFFFFF.toInt())),
                fillAlpha = 0.93f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(3.0f, 12.0f)
                lineTo(3.0f, 4.0f)
                // The control points sit on the corner's two edges, so the corner from (3,4) to
                // (4,3) is rounded with a one-unit radius; the other corner curves follow the same
                // pattern.
                curveTo(3.0f, 3.448f, 3.448f, 3.0f, 4.0f, 3.0f)



                lineTo(8.0f, 3.0f)
                // The top edge stops at x 8 and steps out to (9,2), and the right edge later stops
                // at y 8 and steps in to (13,9), so the frame's top-right corner stays unfilled.
                curveTo(8.5f, 2.5f, 9.0f, 2.0f, 9.0f, 2.0f)
                lineTo(4.0f, 2.0f)
                curveTo(2.895f, 2.0f, 2.0f, 2.895f, 2.0f, 4.0f)
                lineTo(2.0f, 12.0f)
                curveTo(2.0f, 13.105f, 2.895f, 14.0f, 4.0f, 14.0f)
                lineTo(12.0f, 14.0f)
                curveTo(13.105f, 14.0f, 14.0f, 13.105f, 14.0f, 12.0f)
                lineTo(14.0f, 8.0f)
                curveTo(13.5f, 8.5f, 13.5f, 8.5f, 13.0f, 9.0f)
                lineTo(13.0f, 12.0f)
                curveTo(13.0f, 12.552f, 12.552f, 13.0f, 12.0f, 13.0f)
                lineTo(4.0f, 13.0f)
                curveTo(3.448f, 13.0f, 3.0f, 12.552f, 3.0f, 12.0f)



                close()


            }
            // EvenOdd makes the two smaller closed contours below count as holes where they lie
            // inside the outer outline, so they stay unpainted.
            path(
                fill = SolidColor(Color(0xFFFFFFFF.toInt())),
                fillAlpha = 0.93f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 0.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                moveTo(13.412f, 1.295f)
                curveTo(13.022f, 0.904f, 12.389f, 0.904f, 11.998f, 1.295f)
                lineTo(10.647f, 2.646f)
                lineTo(7.0f, 6.293f)
                verticalLineTo(9.0f)
                horizontalLineTo(9.707f)
                lineTo(14.705f, 4.002f)
                curveTo(15.096f, 3.611f, 15.096f, 2.978f, 14.705f, 2.588f)
                lineTo(13.412f, 1.295f)
                close()



                moveTo(13.0f, 4.293f)
                lineTo(13.998f, 3.295f)
                lineTo(12.705f, 2.002f)
                lineTo(11.707f, 3.0f)
                lineTo(13.0f, 4.293f)
                close()



                moveTo(11.0f, 3.707f)
                lineTo(12.293f, 5.0f)
                lineTo(9.293f, 8.0f)
                horizontalLineTo(8.0f)
                verticalLineTo(6.707f)
                lineTo(11.0f, 3.707f)
                close()

            }
        }.build()
        return _newChat!!
    }
