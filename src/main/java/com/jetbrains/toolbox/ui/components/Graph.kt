/*
 * Draws an area chart on a Compose Canvas. Graph scales the values against peakValue into a closed
 * Path and passes it to a caller-supplied draw lambda. FilledGraph fills that path with a brush.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.max

@Composable
fun Graph(
    values: List<Float>,
    peakValue: Float,
    modifier: Modifier = Modifier,
    maxPoints: Int = 20,
    onDrawPath: DrawScope.(Path) -> Unit
) {

    // Remembered across recompositions and rewound before each redraw, so earlier segments don't
    // accumulate.
    val path = remember { Path() }
    Canvas(modifier) {

        // Left-pad with zeros so the graph always spans at least max(maxPoints, 2) points
        val fixedValues = run {
            // With maxPoints 20 and 5 values, 15 zeros are prepended; at least 2 points keep the
            // divisor below nonzero.
            val paddingCount = max(max(maxPoints, 2) - values.size, 0)
            val spaceValues = List(paddingCount) { 0f }
            spaceValues + values
        }

        val xPos = size.width / (fixedValues.size - 1)
        path.rewind()
        // Y is flipped: peakValue maps to the top edge, zero to the bottom.
        path.moveTo(0f, size.height - (fixedValues.first() / peakValue) * size.height)
        fixedValues.forEachIndexed { index, y -> path.lineTo(index * xPos, size.height - (y / peakValue) * size.height) }
        // Dropping to both bottom corners closes the line into a fillable area.
        path.lineTo(size.width, size.height)
        path.lineTo(0f, size.height)
        path.close()

        onDrawPath(path)
    }
}


@Composable
fun FilledGraph(
    values: List<Float>,
    peakValue: Float,
    modifier: Modifier = Modifier,
    maxPoints: Int = 20,
    brush: Brush = DefaultFilledGraphBrush,
) = Graph(
    values = values,
    peakValue = peakValue,
    modifier = modifier,
    onDrawPath = { path -> drawPath(path, brush) },
    maxPoints = maxPoints,
)

/**
 * Vertical gradient, so the topmost (highest) values get the first color.
 */
private val DefaultFilledGraphBrush = Brush.verticalGradient(
    colors = listOf(
        Color(0xFFC71414),
        Color(0xFFD2942D),
        Color(0xFF4F9535),
    )
)
