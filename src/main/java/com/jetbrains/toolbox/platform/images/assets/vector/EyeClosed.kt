/*
 * Lazily builds a 16 by 16 crossed-out eye on the first read of eyeClosed and caches it in
 * _eyeClosed for later reads. Every shape comes from one filled path with no stroke, made of five
 * closed subpaths under the default non-zero fill rule. Subpaths traced in the opposite direction
 * to an enclosing one cut holes, which is how the outline bands and the pupil ring stay hollow.
 */
package com.jetbrains.toolbox.platform.images.assets.vector

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val eyeClosed: ImageVector
    get() {
        if (_eyeClosed != null) {
            return _eyeClosed!!
        }
        _eyeClosed = Builder(name = "EyeClosed", defaultWidth = 16.dp, defaultHeight =
                16.dp, viewportWidth = 16.0f, viewportHeight = 16.0f).apply {
            path(fill = SolidColor(Color(0xFFFFFFFF)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f, pathFillType = DefaultFillType) {
                // The first subpath joins the diagonal slash, which has rounded ends near (3,3)
                // and (13,13), to the outer eye edge above and to the right of the slash. That
                // edge runs from the top (8,3) to the right tip (15,8).
                moveTo(2.64648f, 2.64661f)
                curveTo(2.84175f, 2.45134f, 3.15825f, 2.45134f, 3.35352f, 2.64661f)
                lineTo(4.59082f, 3.88391f)
                curveTo(5.64433f, 3.32511f, 6.82178f, 3.00012f, 8.0f, 3.00012f)
                curveTo(11.0625f, 3.00012f, 14.125f, 5.18762f, 15.0f, 8.00012f)
                curveTo(14.5584f, 9.41938f, 13.558f, 10.6766f, 12.2832f, 11.5763f)
                lineTo(13.3535f, 12.6466f)
                curveTo(13.5487f, 12.8419f, 13.5488f, 13.1584f, 13.3535f, 13.3536f)
                curveTo(13.1583f, 13.5488f, 12.8417f, 13.5488f, 12.6465f, 13.3536f)
                lineTo(11.4082f, 12.1154f)
                curveTo(11.4068f, 12.1161f, 11.4057f, 12.1175f, 11.4043f, 12.1183f)
                lineTo(10.7197f, 11.4269f)
                lineTo(2.64648f, 3.35364f)
                curveTo(2.45124f, 3.15839f, 2.45128f, 2.84187f, 2.64648f, 2.64661f)
                close()
                // The second subpath is the lower-left part of the eye outline. It is a band about
                // one unit thick, between an outer edge reaching x 1 and an inner edge reaching x
                // 2.05859, and it does not touch the slash.
                moveTo(3.72461f, 5.68372f)
                curveTo(2.98077f, 6.3344f, 2.39228f, 7.13207f, 2.05859f, 8.00012f)
                curveTo(2.91719f, 10.2336f, 5.46297f, 12.0001f, 8.0f, 12.0001f)
                curveTo(8.57705f, 12.0001f, 9.15399f, 11.9069f, 9.71191f, 11.7394f)
                lineTo(10.4932f, 12.5304f)
                curveTo(9.69278f, 12.8317f, 8.8466f, 13.0001f, 8.0f, 13.0001f)
                curveTo(4.93753f, 13.0001f, 1.87504f, 10.8126f, 1.0f, 8.00012f)
                curveTo(1.35764f, 6.85055f, 2.08035f, 5.80487f, 3.01953f, 4.97083f)
                lineTo(3.72461f, 5.68372f)
                close()
                // This subpath runs counterclockwise, opposite to the first, so it removes the eye
                // interior above the slash and leaves only the outer band. Its edge through
                // (8,5.5) and (10.5,8) follows a radius of 2.5 around (8,8), which leaves that
                // disc filled as the top of the pupil ring.
                moveTo(8.0f, 4.00012f)
                curveTo(7.08602f, 4.00012f, 6.1709f, 4.22926f, 5.33398f, 4.62708f)
                lineTo(6.62207f, 5.91516f)
                curveTo(7.01692f, 5.653f, 7.49035f, 5.50012f, 8.0f, 5.50012f)
                curveTo(9.38071f, 5.50012f, 10.5f, 6.61941f, 10.5f, 8.00012f)
                curveTo(10.5f, 8.50966f, 10.3453f, 8.98163f, 10.083f, 9.3761f)
                lineTo(11.5635f, 10.8566f)
                curveTo(12.6401f, 10.1346f, 13.5065f, 9.1286f, 13.9404f, 8.00012f)
                curveTo(13.0817f, 5.76679f, 10.5369f, 4.00012f, 8.0f, 4.00012f)
                close()
                moveTo(6.64941f, 8.64954f)
                curveTo(6.79689f, 8.95563f, 7.04448f, 9.20325f, 7.35059f, 9.35071f)
                lineTo(8.45605f, 10.4562f)
                curveTo(8.30805f, 10.4835f, 8.1559f, 10.5001f, 8.0f, 10.5001f)
                curveTo(6.61933f, 10.5001f, 5.50006f, 9.38078f, 5.5f, 8.00012f)
                curveTo(5.5f, 7.84398f, 5.51558f, 7.6913f, 5.54297f, 7.54309f)
                lineTo(6.64941f, 8.64954f)
                close()
                // The last subpath also runs opposite to the first. It cuts a hole of radius 1.5
                // around (8,8) out of that disc, leaving a pupil ring one unit wide.
                moveTo(8.0f, 6.50012f)
                curveTo(7.76859f, 6.50012f, 7.55019f, 6.55399f, 7.35449f, 6.64758f)
                lineTo(9.35156f, 8.64465f)
                curveTo(9.44523f, 8.44925f, 9.49998f, 8.23144f, 9.5f, 8.00012f)
                curveTo(9.5f, 7.17169f, 8.82843f, 6.50012f, 8.0f, 6.50012f)
                close()
            }
        }
        .build()
        return _eyeClosed!!
    }

private var _eyeClosed: ImageVector? = null
