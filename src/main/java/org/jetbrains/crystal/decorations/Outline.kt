/*
 * Draws the content first and then strokes the given shape around it, pushed outward by a gap so
 * the line stays clear of the content's edges.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.getUnit

fun Modifier.outline(
    color: Color,
    shape: Shape = RoundedCornerShape(0.5.getUnit()),
    outlineWidth: Dp = 1.dp,
    outlineGap: Dp = 2.dp
): Modifier = this.drawWithContent {
    // Content goes first so the outline is painted over it, not under it.
    drawContent()
    val outlineGapPx = outlineGap.toPx()
    // Shift the outline outwards by the gap on every side
    translate(-outlineGapPx, -outlineGapPx) {
        // The gap is added on both sides of each axis: a 100×40 px box with a 2 px gap gets a
        // 104×44 px outline, which lines up with the shift of -2 px on each axis.
        val finalOutlineWidth = size.width + 2 * outlineGapPx
        val finalOutlineHeight = size.height + 2 * outlineGapPx
        val outlineStrokeWidthPx = outlineWidth.toPx()
        drawOutline(
            outline = shape.createOutline(
                Size(finalOutlineWidth, finalOutlineHeight),
                layoutDirection,
                this@drawWithContent
            ),
            color = color,
            style = Stroke(outlineStrokeWidthPx)
        )
    }
}
