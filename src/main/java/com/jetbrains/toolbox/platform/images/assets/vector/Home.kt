/*
 * Builds a 24 by 24 house icon on the first read of home, keeps it in the private _home field and
 * returns that same instance afterwards. The outline is one closed contour traced from the roof
 * apex, with the doorway cut up into the bottom edge.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

val home: ImageVector
    get() {
        val cached = _home
        // Returns the instance built on the first read.
        if (cached != null) return cached

        val icon = ImageVector.Builder(
            name = "Home",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // Starting at the apex, the path runs down the left wall, along the floor to
                    // the door, around the door top, and back up the right wall to the apex.
                    moveTo(12f, 3f)
                    lineTo(5f, 10f)
                    verticalLineTo(21f)
                    horizontalLineTo(10f)
                    verticalLineTo(15f)
                    // Two quarter arcs of radius 2 around (12, 15) round off the top of the door,
                    // peaking at y 13; the offset 1.1046 is about 0.5523 of the radius.
                    curveTo(10f, 13.8954f, 10.8954f, 13f, 12f, 13f)
                    curveTo(13.1046f, 13f, 14f, 13.8954f, 14f, 15f)
                    verticalLineTo(21f)
                    horizontalLineTo(19f)
                    verticalLineTo(10f)
                    lineTo(12f, 3f)
                    close()
                }.nodes,
                fill = SolidColor(Color(0xFF19191C)),
                fillAlpha = 1f,
                stroke = null,
                strokeAlpha = 1f,
                strokeLineWidth = 0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 4f,
                pathFillType = PathFillType.EvenOdd
            )
        }.build()

        _home = icon
        return icon
    }

/**
 * Null until the first read of home.
 */
private var _home: ImageVector? = null
