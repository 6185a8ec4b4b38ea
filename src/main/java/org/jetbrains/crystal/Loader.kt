/*
 * Shows a small circular progress indicator, optionally followed by caller content in one row.
 * Loader lays out the row, and ProgressIndicator draws the circle by stacking a faint full-circle
 * track under either a spinning or a fixed-length arc.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The default size follows the ambient text style, so 14sp text gives a 15.dp circle that matches
 * the line it sits in.
 */
@Composable
fun Loader(
    modifier: Modifier = Modifier,
    progress: Float? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    color: Color = CrystalPalette.General.primaryText.current,
    size: Dp = LocalTextStyle.current.fontSize.value.plus(1).dp,
    strokeWidth: Dp = 1.dp,
    content: @Composable (RowScope.() -> Unit)? = null
) {
    Row(
        modifier = modifier,
        horizontalArrangement = horizontalArrangement,
        verticalAlignment = verticalAlignment
    ) {
        ProgressIndicator(progress, color, size, strokeWidth)
        if (content != null) {
            // The gap is added only when content exists, so a bare loader has no trailing space.
            Spacer(Modifier.width(getUnit(0.75)))
            content()
        }
    }
}

@Composable
private fun ProgressIndicator(progress: Float?, color: Color, size: Dp, strokeWidth: Dp) {
    // The track keeps the arc's colour at 24% opacity, so it reads as a background ring behind the
    // arc.
    val shapeColor = color.copy(alpha = 0.24f)
    val shapeCap = StrokeCap.Round
    // Every indicator here gets the same requiredSize, so they overlap exactly at the top-left.
    Box(contentAlignment = Alignment.TopStart) {
        // Faint full circle drawn as the track behind the actual indicator
        CircularProgressIndicator(
            progress = 1f,
            modifier = Modifier
                .requiredSize(size),
            color = shapeColor,
            strokeWidth = strokeWidth,
        )
        // A null progress selects the endless spinning animation. Otherwise a static arc covers
        // that fraction of the circle, so 0.25f draws a quarter ring.
        if (progress == null) {
            CircularProgressIndicator(
                modifier = Modifier
                    .requiredSize(size),
                color = color,
                strokeWidth = strokeWidth,
                strokeCap = shapeCap
            )
        } else {
            CircularProgressIndicator(
                progress = progress,
                modifier = Modifier
                    .requiredSize(size),
                color = color,
                strokeWidth = strokeWidth,
                strokeCap = shapeCap
            )
        }
    }
}
