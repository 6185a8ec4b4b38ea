/*
 * Builds a 16 by 16 globe icon once and hands the same ImageVector to every later read of global.
 * The getter checks the private _global field, builds the vector only while that field is still
 * null, stores the result and returns it. The drawing is a single filled path made of an outer
 * circle and nine inner shapes. The even-odd fill rule turns each inner shape into a hole, so the
 * solid strips left between them form the globe's meridians and latitude lines.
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

val global: ImageVector
    get() {
        val cached = _global
        // A non-null cache means the vector was already built, so returning it here skips
        // rebuilding the whole path on each read.
        if (cached != null) return cached

        // Default size and viewport are both 16, so one path unit maps to one dp at default size.
        val icon = ImageVector.Builder(
            name = "Global",
            defaultWidth = 16.dp,
            defaultHeight = 16.dp,
            viewportWidth = 16f,
            viewportHeight = 16f
        ).apply {
            addPath(
                pathData = PathBuilder().apply {
                    // lower part
                    moveTo(8f, 14f)
                    // The lens below the centre band has its flat top at y 11, one unit under the
                    // band's bottom edge at y 10, and that gap stays filled as a latitude line.
                    curveTo(8.076f, 14f, 8.2321f, 13.9683f, 8.4653f, 13.7382f)
                    curveTo(8.7028f, 13.5038f, 8.9625f, 13.1151f, 9.2022f, 12.5558f)
                    curveTo(9.3931f, 12.1104f, 9.5588f, 11.586f, 9.6889f, 11.0f)
                    horizontalLineTo(6.311f)
                    curveTo(6.4412f, 11.586f, 6.6069f, 12.1104f, 6.7978f, 12.5558f)
                    curveTo(7.0375f, 13.1151f, 7.2972f, 13.5038f, 7.5347f, 13.7382f)
                    curveTo(7.7679f, 13.9683f, 7.924f, 14f, 8f, 14f)
                    close()
                    // Horizontal band
                    moveTo(6.1329f, 10f)
                    // The band spans x 6 to 10 and y 6 to 10 with bulging sides; the strips up to
                    // right middle at x 10.8758 and left middle at x 5.1242 stay filled as
                    // meridians.
                    horizontalLineTo(9.8671f)
                    curveTo(9.9526f, 9.3764f, 10f, 8.7046f, 10f, 8f)
                    curveTo(10f, 7.2954f, 9.9526f, 6.6235f, 9.8671f, 6f)
                    horizontalLineTo(6.1329f)
                    curveTo(6.0474f, 6.6235f, 6f, 7.2954f, 6f, 8f)
                    curveTo(6f, 8.7046f, 6.0474f, 9.3764f, 6.1329f, 10f)
                    close()
                    // upper part
                    moveTo(6.311f, 5f)
                    // The upper lens mirrors the lower one about y 8, with its tip at y 2 and its
                    // flat base at y 5.
                    curveTo(6.4412f, 4.414f, 6.6069f, 3.8896f, 6.7978f, 3.4442f)
                    curveTo(7.0375f, 2.8849f, 7.2972f, 2.4962f, 7.5347f, 2.2618f)
                    curveTo(7.7679f, 2.0317f, 7.924f, 2f, 8f, 2f)
                    curveTo(8.076f, 2f, 8.2321f, 2.0317f, 8.4653f, 2.2618f)
                    curveTo(8.7028f, 2.4962f, 8.9625f, 2.8849f, 9.2022f, 3.4442f)
                    curveTo(9.3931f, 3.8896f, 9.5588f, 4.414f, 9.6889f, 5f)
                    horizontalLineTo(6.311f)
                    close()
                    // right middle
                    moveTo(10.8758f, 6f)
                    // The outer edge reaches x 14, one unit inside the circle's edge at x 15, so a
                    // filled rim remains.
                    curveTo(10.9566f, 6.6337f, 11f, 7.305f, 11f, 8f)
                    curveTo(11f, 8.695f, 10.9566f, 9.3663f, 10.8758f, 10f)
                    horizontalLineTo(13.6586f)
                    curveTo(13.8797f, 9.3744f, 14f, 8.7013f, 14f, 8f)
                    curveTo(14f, 7.2987f, 13.8797f, 6.6256f, 13.6586f, 6f)
                    horizontalLineTo(10.8758f)
                    close()
                    // right upper
                    moveTo(13.1973f, 5f)
                    horizontalLineTo(10.7113f)
                    curveTo(10.4854f, 3.8906f, 10.1382f, 2.9418f, 9.7096f, 2.2471f)
                    curveTo(11.1936f, 2.6874f, 12.4373f, 3.6862f, 13.1973f, 5f)
                    close()
                    // left upper
                    moveTo(5.2887f, 5f)
                    horizontalLineTo(2.8027f)
                    curveTo(3.5627f, 3.6862f, 4.8064f, 2.6874f, 6.2904f, 2.2471f)
                    curveTo(5.8618f, 2.9418f, 5.5146f, 3.8906f, 5.2887f, 5f)
                    close()
                    // left middle
                    moveTo(2.3414f, 6f)
                    horizontalLineTo(5.1242f)
                    curveTo(5.0434f, 6.6337f, 5f, 7.305f, 5f, 8f)
                    curveTo(5f, 8.695f, 5.0434f, 9.3663f, 5.1242f, 10f)
                    horizontalLineTo(2.3414f)
                    curveTo(2.1203f, 9.3744f, 2f, 8.7013f, 2f, 8f)
                    curveTo(2f, 7.2987f, 2.1203f, 6.6256f, 2.3414f, 6f)
                    close()
                    // right lower
                    moveTo(9.7096f, 13.7529f)
                    curveTo(10.1382f, 13.0582f, 10.4854f, 12.1094f, 10.7113f, 11.0f)
                    horizontalLineTo(13.1973f)
                    curveTo(12.4373f, 12.3137f, 11.1936f, 13.3126f, 9.7096f, 13.7529f)
                    close()
                    // Left lower
                    moveTo(6.2904f, 13.7529f)
                    curveTo(4.8064f, 13.3126f, 3.5627f, 12.3137f, 2.8027f, 11.0f)
                    horizontalLineTo(5.2887f)
                    curveTo(5.5146f, 12.1094f, 5.8618f, 13.0582f, 6.2904f, 13.7529f)
                    close()
                    // circle
                    moveTo(8f, 1f)
                    // The outer circle has radius 7 around (8, 8) and is drawn as four cubic
                    // quarter arcs; each control point lies 3.866 from its end point, about 0.5523
                    // times the radius, the usual cubic approximation of a circle.
                    curveTo(11.866f, 1f, 15f, 4.134f, 15f, 8f)
                    curveTo(15f, 11.866f, 11.866f, 15f, 8f, 15f)
                    curveTo(4.134f, 15f, 1f, 11.866f, 1f, 8f)
                    curveTo(1f, 4.134f, 4.134f, 1f, 8f, 1f)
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

        // The icon is stored before it is returned, so the next read takes the cached branch.
        _global = icon
        return icon
    }

/**
 * Null until the first read of global; only that getter writes it.
 */
private var _global: ImageVector? = null
