/*
 * Builds a 16 by 16 vector icon made of outlines only: a rounded rectangle above a thin rounded
 * bar, both stroked in one light color with a transparent fill. Like the other icons here, the
 * first read of the property builds the vector and caches it in a private variable, and later
 * reads return that cached instance.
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
 * Set by the also block on the first read, so the builder runs only while this is null.
 */
private var cachedLocal: ImageVector? = null

val local: ImageVector get() = cachedLocal ?: ImageVector.Builder(
    name = "Local",
    defaultWidth = 16.dp,
    defaultHeight = 16.dp,
    viewportWidth = 16f,
    viewportHeight = 16f
).apply {
    // Color(0) makes the fill transparent. The edges sit on half units (2.5 to 13.5, 3.5 to 11.5),
    // so the 1-unit stroke spans whole units from 2 to 14 horizontally.
    path(fill = SolidColor(Color(0)), stroke = SolidColor(Color(0xFFD6D7D8)), strokeLineWidth = 1.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
        moveTo(4.0f, 3.5f)
        lineTo(12.0f, 3.5f)
        // Each arcTo turns a corner of radius 1.5, ending 1.5 units along both axes from where it
        // started, for example from (12, 3.5) to (13.5, 5).
        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 13.5f, 5.0f)
        lineTo(13.5f, 10.0f)
        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 12.0f, 11.5f)
        lineTo(4.0f, 11.5f)
        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 2.5f, 10.0f)
        lineTo(2.5f, 5.0f)
        arcTo(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.0f, 3.5f)
        close()
    }
    // Thin bar under the rectangle: a 0.5-high pill from x 4.25 to 11.75, with end radius 0.25 and
    // a 0.5 stroke.
    path(fill = SolidColor(Color(0)), stroke = SolidColor(Color(0xFFD6D7D8)), strokeLineWidth = 0.5f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
        moveTo(4.5f, 13.25f)
        lineTo(11.5f, 13.25f)
        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 11.75f, 13.5f)
        lineTo(11.75f, 13.5f)
        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 11.5f, 13.75f)
        lineTo(4.5f, 13.75f)
        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.25f, 13.5f)
        lineTo(4.25f, 13.5f)
        arcTo(0.25f, 0.25f, 0.0f, isMoreThanHalf = false, isPositiveArc = true, 4.5f, 13.25f)
        close()
    }
}.build().also { cachedLocal = it }
