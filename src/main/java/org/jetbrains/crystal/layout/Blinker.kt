/*
 * Paints a gradient strip pinned to one edge of a Box and layered above its siblings. StartBlinker
 * and EndBlinker pick the edge and the direction of a surface-to-transparent horizontal gradient.
 * HorizontalBlinker turns the two colours into a brush, and Blinker places a Spacer with that
 * brush at the given alignment and zIndex.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.zIndex
import org.jetbrains.crystal.geometry.getUnit

val DEFAULT_BLINKER_SIZE = 2.5.getUnit()

@Composable
fun BoxScope.StartBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) {
    // The surface colour sits at the start edge and turns transparent inward, so content beneath
    // appears to fade toward the start.
    HorizontalBlinker(Alignment.CenterStart, MaterialTheme.colors.surface, Color.Transparent, width, zIndex)
}

@Composable
fun BoxScope.EndBlinker(width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) {
    // The colours are reversed, so the opaque surface sits on the end edge.
    HorizontalBlinker(Alignment.CenterEnd, Color.Transparent, MaterialTheme.colors.surface, width, zIndex)
}

@Composable
fun BoxScope.HorizontalBlinker(alignment: Alignment, fromColor: Color, toColor: Color, width: Dp = DEFAULT_BLINKER_SIZE, zIndex: Float = 1f) {
    // Only width is forwarded; height stays unspecified, so the strip spans the full Box height.
    Blinker(alignment, Brush.horizontalGradient(listOf(fromColor, toColor)), width = width, zIndex = zIndex)
}

@Composable
fun BoxScope.Blinker(alignment: Alignment, brush: Brush, height: Dp = Dp.Unspecified, width: Dp = Dp.Unspecified, zIndex: Float = 1f) =
    Spacer(Modifier.align(alignment).zIndex(zIndex).background(brush).let {
        // An unspecified size fills the Box on that axis.
        if (height.isSpecified) it.height(height) else it.fillMaxHeight()
    }.let {
        if (width.isSpecified) it.width(width) else it.fillMaxWidth()
    })
