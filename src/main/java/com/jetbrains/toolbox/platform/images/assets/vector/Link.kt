/*
 * Builds a 24 by 24 vector icon of two rounded brackets joined by a bar, drawn as three
 * solid-filled paths in one dark color, and keeps it in a private top-level slot. The first read
 * of the property runs the builder and stores the result, and every later read returns that stored
 * instance, so the paths are laid out once per process.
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
 * Null until the getter's first build, then holds the built icon that later reads of the property
 * return.
 */
private var cachedLink: ImageVector? = null

/**
 * The elvis operator skips the builder whenever a cached value exists; otherwise the build and the
 * also block run in one expression, which fills the cache.
 */
val link: ImageVector get() = cachedLink ?: ImageVector.Builder(
    name = "Link",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f
).apply {
    // Left bracket: the outer arc of radius 5 and the inner arc of radius 3 share the centre (7,
    // 12), which gives a band 2 units thick closed by short straight ends at x = 11.
    path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
        moveTo(7.0f, 17.0f)
        horizontalLineTo(11.0f)
        verticalLineTo(15.0f)
        horizontalLineTo(7.0f)
        // Each curveTo is a cubic quarter-circle step; the midpoint 4.8787 equals 7 minus 3 times
        // cos 45°, which is 7 minus 2.1213.
        curveTo(6.2043f, 15.0f, 5.4413f, 14.6839f, 4.8787f, 14.1213f)
        curveTo(4.3161f, 13.5587f, 4.0f, 12.7956f, 4.0f, 12.0f)
        curveTo(4.0f, 11.2044f, 4.3161f, 10.4413f, 4.8787f, 9.8787f)
        curveTo(5.4413f, 9.316f, 6.2043f, 9.0f, 7.0f, 9.0f)
        horizontalLineTo(11.0f)
        verticalLineTo(7.0f)
        horizontalLineTo(7.0f)
        curveTo(5.6739f, 7.0f, 4.4022f, 7.5268f, 3.4645f, 8.4645f)
        curveTo(2.5268f, 9.4022f, 2.0f, 10.6739f, 2.0f, 12.0f)
        curveTo(2.0f, 13.3261f, 2.5268f, 14.5978f, 3.4645f, 15.5355f)
        curveTo(4.4022f, 16.4732f, 5.6739f, 17.0f, 7.0f, 17.0f)
        close()
    }
    // Right bracket, mirroring the left one about x = 12, with its arcs centred at (17, 12) and
    // its straight ends at x = 13.
    path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
        moveTo(17.0f, 7.0f)
        horizontalLineTo(13.0f)
        verticalLineTo(9.0f)
        horizontalLineTo(17.0f)
        curveTo(17.7956f, 9.0f, 18.5587f, 9.316f, 19.1213f, 9.8787f)
        curveTo(19.6839f, 10.4413f, 20.0f, 11.2044f, 20.0f, 12.0f)
        curveTo(20.0f, 12.7956f, 19.6839f, 13.5587f, 19.1213f, 14.1213f)
        curveTo(18.5587f, 14.6839f, 17.7956f, 15.0f, 17.0f, 15.0f)
        horizontalLineTo(13.0f)
        verticalLineTo(17.0f)
        horizontalLineTo(17.0f)
        curveTo(18.3261f, 17.0f, 19.5979f, 16.4732f, 20.5356f, 15.5355f)
        curveTo(21.4732f, 14.5978f, 22.0f, 13.3261f, 22.0f, 12.0f)
        curveTo(22.0f, 10.6739f, 21.4732f, 9.4022f, 20.5356f, 8.4645f)
        curveTo(19.5979f, 7.5268f, 18.3261f, 7.0f, 17.0f, 7.0f)
        close()
    }
    // Middle bar, from x 7 to 17 and y 11 to 13, overlaps both brackets so the three fills read as
    // one joined shape.
    path(fill = SolidColor(Color(0xFF19191C)), stroke = null, strokeLineWidth = 0.0f, strokeLineCap = StrokeCap.Butt, strokeLineJoin = StrokeJoin.Miter, strokeLineMiter = 4.0f, pathFillType = PathFillType.NonZero) {
        moveTo(7.0f, 11.0f)
        horizontalLineTo(17.0f)
        verticalLineTo(13.0f)
        horizontalLineTo(7.0f)
        verticalLineTo(11.0f)
        close()
    }
}.build().also { cachedLink = it }
